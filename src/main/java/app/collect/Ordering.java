package app.collect;

import java.util.Comparator;

/**
 * Comparator that can hand out its reverse.
 */
public abstract class Ordering implements Comparator {
    public Ordering(int unused) {
    }

    /**
     * The reverse of this ordering; reversing a ReverseOrdering gives back its forward ordering.
     */
    public Ordering reverse() {
        return new ReverseOrdering(this);
    }
}
