/*
 * Represents a CBOR integer held in a long, ordered the way CBOR sorts integers. Non-negative and
 * negative values get different major types, and within one type values sort by magnitude. equals
 * and hashCode use the exact long, so two instances are equal only when their values match.
 */
package app.collect;

import java.util.Arrays;

/*
    NB: this type is for integers that can fit into a 64 bit 2's complement number
        only.
*/
public final class CborInteger extends CborValue {
    public final long value;

    public CborInteger(long value) {
        this.value = value;
    }

    @Override
    public final int getMajorType() {
        // Passes the CBOR initial-byte prefix 0 (unsigned) for zero and positives, or 32
        // (negative) for negatives, to majorTypeOf.
        return majorTypeOf(value >= 0L ? (byte) 0 : (byte) 32);
    }

    @Override
    public final int compareTo(Object object) {
        CborValue cborValue = (CborValue)object;
        // Values of different major types order by the difference of their types. When the types
        // match, the cast below requires the other value to be a CborInteger.
        if (this.getMajorType() != cborValue.getMajorType()) {
            return this.getMajorType() - cborValue.getMajorType();
        }
        CborInteger cborInteger = (CborInteger)cborValue;
        long absValue = Math.abs(this.value);
        long otherAbsValue = Math.abs(cborInteger.value);
        // Within one type, the smaller magnitude sorts first. For example, -1 and -5 share the
        // negative type, and 1 < 5 puts -1 before -5.
        if (absValue < otherAbsValue) {
            return -1;
        }
        if (absValue > otherAbsValue) {
            return 1;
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
        if (CborInteger.class != clazz) {
            return false;
        }
        CborInteger cborInteger = (CborInteger)object;
        return this.value == cborInteger.value;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Integer.valueOf(this.getMajorType()), Long.valueOf(this.value)});
    }

    @Override
    public final String toString() {
        return Long.toString(this.value);
    }
}
