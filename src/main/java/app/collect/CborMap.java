/*
 * Represents a CBOR map over a CborMapValue and records its nesting depth at construction,
 * refusing maps nested deeper than eight levels. Ordering compares major type, then entry count,
 * then keys and values pairwise in iteration order. Equality and hashing defer to the wrapped map.
 * toString prints one entry per line and indents nested content by two more spaces.
 */
package app.collect;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CborMap extends CborValue {
    /**
     * One more than the deepest key or value. It is fixed at construction and returned by
     * getDepth.
     */
    public final int depth;
    public final CborMapValue map;

    /**
     * @throws CborLimitException if a depth limit is exceeded
     */
    public CborMap(CborMapValue map) throws CborLimitException {
        // Throws NullPointerException for a null map before any field is set.
        map.getClass();
        this.map = map;
        int maxDepth = 0;
        // Scans every key and value and keeps the largest depth that getDepth reports.
        Iterator iterator = map.entrySet().unmodifiableIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            int keyDepth = ((CborValue)entry.getKey()).getDepth();
            if (maxDepth < keyDepth) {
                maxDepth = keyDepth;
            }
            int valueDepth = ((CborValue)entry.getValue()).getDepth();
            if (maxDepth < valueDepth) {
                maxDepth = valueDepth;
            }
        }
        // An empty map gets depth 1, and a map whose values are empty maps gets 2. Nine nested
        // levels give 9 and are refused.
        maxDepth = 1 + maxDepth;
        this.depth = maxDepth;
        if (this.depth > 8) {
            throw new CborLimitException("Exceeded cutoff limit for max depth of cbor value");
        }
    }

    @Override
    public final int getMajorType() {
        return CborValue.majorTypeOf((byte) -96);
    }

    @Override
    public final int getDepth() {
        return this.depth;
    }

    @Override
    public final int compareTo(Object object) {
        CborValue cborValue = (CborValue)object;
        if (this.getMajorType() != cborValue.getMajorType()) {
            return this.getMajorType() - cborValue.getMajorType();
        }
        CborMapValue cborMapValue = ((CborMap)cborValue).map;
        CborMapValue entries = this.map;
        // Smaller maps sort first, so entries are compared only between maps of equal size.
        if (entries.backingMap.size() != cborMapValue.backingMap.size()) {
            return entries.backingMap.size() - cborMapValue.backingMap.size();
        }
        Iterator iterator = entries.entrySet().unmodifiableIterator();
        Iterator otherIterator = cborMapValue.entrySet().unmodifiableIterator();
        // Because the sizes match, both iterators end together and next is never called past the
        // end. The first differing key, or failing that the first differing value, decides the
        // order.
        while (iterator.hasNext() || otherIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Map.Entry otherEntry = (Map.Entry)otherIterator.next();
            int result = ((CborValue)entry.getKey()).compareTo((CborValue)otherEntry.getKey());
            if (result != 0) return result;
            result = ((CborValue)entry.getValue()).compareTo((CborValue)otherEntry.getValue());
            if (result != 0) return result;
        }
        return 0;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        Class<?> clazz = object.getClass();
        if (CborMap.class != clazz) {
            return false;
        }
        CborMap cborMap = (CborMap)object;
        return this.map.equals(cborMap.map);
    }

    @Override
    public final int hashCode() {
        // Mixes the map major type with the wrapped map's hash, so the result agrees with equals,
        // which compares the wrapped maps.
        return Arrays.hashCode(new Object[]{Integer.valueOf(CborValue.majorTypeOf((byte) -96)), this.map});
    }

    @Override
    public final String toString() {
        ImmutableMap immutableMap = this.map;
        if (immutableMap.isEmpty()) {
            return "{}";
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator iterator = immutableMap.entrySet().unmodifiableIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            // Indents every line inside a nested key or value by two more spaces. An inner map
            // rendered as "{\n  k\n}" becomes "{\n    k\n  }" inside its parent.
            linkedHashMap.put(((CborValue)entry.getKey()).toString().replace("\n", "\n  "), ((CborValue)entry.getValue()).toString().replace("\n", "\n  "));
        }
        DownloadManagerHelper entryFormatter = new DownloadManagerHelper(0);
        StringBuilder stringBuilder = new StringBuilder("{\n  ");
        try {
            CollectUtils.appendTo(stringBuilder, linkedHashMap.entrySet().iterator(), entryFormatter);
        }
        catch (IOException iOException) {
            // Appending to a StringBuilder raises no IOException, so one arriving here is treated
            // as impossible.
            throw new AssertionError(iOException);
        }
        stringBuilder.append("\n}");
        return stringBuilder.toString();
    }
}
