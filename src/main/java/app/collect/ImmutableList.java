package app.collect;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Read-only list over the first size slots of an array; set, add and remove throw.
 */
public final class ImmutableList extends AbstractList implements RandomAccess {
    public static final UnmodifiableListIterator EMPTY_ITERATOR = new UnmodifiableListIterator(new Object[0], 0);

    public final Object[] array;
    public final int size;

    private ImmutableList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    /**
     * Wraps the array without copying it.
     */
    public static ImmutableList asImmutableList(Object[] elements, int length) {
        return new ImmutableList(elements, length);
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return array[index];
    }

    @Override
    public int size() {
        return size;
    }
}
