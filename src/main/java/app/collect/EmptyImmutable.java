/*
 * Its iterator is one shared list iterator over a zero-length array, and size is 0.
 */
package app.collect;

/**
 * The empty immutable set.
 */
public final class EmptyImmutable extends ImmutableSet {
    @Override
    public UnmodifiableIterator unmodifiableIterator() {
        return ImmutableList.EMPTY_ITERATOR;
    }

    @Override
    public int size() {
        return 0;
    }
}
