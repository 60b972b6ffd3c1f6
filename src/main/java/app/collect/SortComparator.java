/*
 * Compares two kotlin Pairs by their first components as doubles, with Double.compare's order (NaN
 * last, -0.0 before 0.0).
 */
package app.collect;

import java.util.Comparator;

import kotlin.Pair;

/** Kind 1 orders SongListFetcher's (time, title) pairs by time, ascending. */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object object, Object object2) {
        // A non-Pair argument, or a first component that is not a Number, throws
        // ClassCastException.
        return Double.compare(((Number) ((Pair) object).getFirst()).doubleValue(), ((Number) ((Pair) object2).getFirst()).doubleValue());
    }
}
