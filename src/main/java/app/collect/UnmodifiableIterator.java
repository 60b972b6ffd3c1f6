/*
 * Base iterator whose final remove always throws UnsupportedOperationException; subclasses supply
 * hasNext and next.
 */
package app.collect;

import java.util.Iterator;

public abstract class UnmodifiableIterator implements Iterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
