/*
 * Inverts another Ordering by swapping the arguments it passes to the wrapped comparison.
 * Reversing again returns the wrapped ordering rather than nesting a new wrapper. Equality,
 * hashing and text follow the wrapped ordering.
 */
package app.collect;

import java.io.Serializable;

public final class ReverseOrdering extends Ordering implements Serializable {
    public final Ordering ordering;

    public ReverseOrdering(Ordering forwardOrder) {
        super(0);
        this.ordering = forwardOrder;
    }

    @Override
    public final Ordering reverse() {
        // Returns the wrapped ordering, so reversing twice gets back the original instance.
        return this.ordering;
    }

    @Override
    public final int compare(Object object, Object object2) {
        // If the forward compare(1, 2) is negative, this returns forward compare(2, 1), which is
        // positive.
        return this.ordering.compare(object2, object);
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object instanceof ReverseOrdering) {
            ReverseOrdering reverseOrdering = (ReverseOrdering)object;
            return this.ordering.equals(reverseOrdering.ordering);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Negates the wrapped hash so a reversed ordering hashes apart from its forward form.
        return -this.ordering.hashCode();
    }

    @Override
    public final String toString() {
        return this.ordering.toString() + ".reverse()";
    }
}
