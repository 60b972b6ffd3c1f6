/*
 * Wraps a copy of a map as a read-only map whose entries come out in key order. The entry set
 * iterates that copy and hands out immutable snapshots of its entries.
 */
package app.collect;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entries of a CBOR map, kept sorted by key in CBOR's order (CborValue.compareTo).
 */
public final class CborMapValue extends ImmutableMap {
    public final Map backingMap;

    public CborMapValue(Map map) {
        // TreeMap sorts by the keys' natural order, so every key must be Comparable and non-null.
        // Later changes to the passed map do not show here.
        this.backingMap = new TreeMap(map);
    }

    @Override
    public ImmutableSet entrySet() {
        return new ImmutableSet() {
            @Override
            public UnmodifiableIterator unmodifiableIterator() {
                final Iterator iterator = backingMap.entrySet().iterator();
                return new UnmodifiableIterator() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Object next() {
                        // SimpleImmutableEntry's setValue throws, so entries cannot write into the
                        // map.
                        return new AbstractMap.SimpleImmutableEntry((Map.Entry) iterator.next());
                    }
                };
            }

            @Override
            public int size() {
                return backingMap.size();
            }
        };
    }
}
