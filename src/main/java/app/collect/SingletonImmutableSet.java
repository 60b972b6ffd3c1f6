/*
 * A set of exactly one element, answering size, contains, iteration, copying and list views from
 * that single field. contains and hashCode call the element, so it must be non-null.
 */
package app.collect;

import java.util.Iterator;

public final class SingletonImmutableSet extends ImmutableSet {
    public final transient Object element;

    public SingletonImmutableSet(Object elem) {
        this.element = elem;
    }

    @Override
    public final int copyIntoArray(Object[] dst) {
        // Writes at index 0 of dst and reports one element copied, so dst must have room at index
        // 0.
        dst[0] = this.element;
        return 1;
    }

    @Override
    public final boolean contains(Object object) {
        // Delegates to the element's equals, so contains(null) is false for a non-null element.
        return this.element.equals(object);
    }

    @Override
    public final UnmodifiableIterator unmodifiableIterator() {
        // Each call returns a fresh iterator over the single element.
        return new SingletonIterator(this.element);
    }

    @Override
    public final ImmutableList asList() {
        Object[] elements = {this.element};
        for (int i = 0; i < 1; i++) {
            UnmodifiableListIterator emptyIterator = ImmutableList.EMPTY_ITERATOR;
            // A null element throws NullPointerException naming index 0 before the list is built.
            if (elements[i] == null) {
                throw new NullPointerException("at index " + i);
            }
        }
        return ImmutableList.asImmutableList(elements, 1);
    }

    @Override
    public final int hashCode() {
        // Equals the element's hash, as a set's hash is the sum of its element hashes.
        return this.element.hashCode();
    }

    @Override
    public final Iterator iterator() {
        return new SingletonIterator(this.element);
    }

    @Override
    public final int size() {
        return 1;
    }

    @Override
    public final String toString() {
        return "[" + this.element.toString() + "]";
    }
}
