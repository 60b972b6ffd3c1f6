/*
 * Iterates exactly one element, which may be null.
 */
package app.collect;

import java.util.NoSuchElementException;

/**
 * Yields its one element once.
 */
public final class SingletonIterator extends UnmodifiableIterator {
    private final Object element;
    private boolean done;

    public SingletonIterator(Object element) {
        this.element = element;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Object next() {
        if (done) throw new NoSuchElementException();
        // This is set before returning, so a second call throws instead of repeating the element.
        done = true;
        return element;
    }
}
