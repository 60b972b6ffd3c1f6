/*
 * Walks the first size slots of a fixed array in both directions with a single cursor, as a
 * read-only ListIterator.
 */
package app.collect;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List iterator over the first size slots of an array; remove, set and add throw.
 */
public class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator {
    private final Object[] array;
    private final int size;
    /**
     * The cursor sits between elements: next reads at it and then advances, previous steps back
     * and then reads, so it ranges over 0..size.
     */
    private int position;

    public UnmodifiableListIterator(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public boolean hasNext() {
        return position < size;
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // With size 2, two next calls return array[0] and array[1] and leave position at 2. A
        // previous call then returns array[1] again.
        return array[position++];
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        return array[--position];
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }

    @Override
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(Object object) {
        throw new UnsupportedOperationException();
    }
}
