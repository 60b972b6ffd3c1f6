/*
 * Represents a CBOR text string. It is ordered first by major type, then by length in UTF-16
 * units, then lexicographically. equals and hashCode depend on the exact text, and toString wraps
 * the text in double quotes.
 */
package app.collect;

import java.util.Arrays;

public final class CborString extends CborValue {
    public final String text;

    public CborString(String text) {
        this.text = text;
    }

    @Override
    public final int getMajorType() {
        // Passes the CBOR text-string initial-byte prefix 96 (major type 3) to majorTypeOf.
        return majorTypeOf((byte) 96);
    }

    @Override
    public final int compareTo(Object object) {
        CborValue cborValue = (CborValue)object;
        if (this.getMajorType() != cborValue.getMajorType()) {
            return this.getMajorType() - cborValue.getMajorType();
        }
        String otherText = ((CborString)cborValue).text;
        String string2 = this.text;
        // Shorter text sorts first regardless of content, so "b" precedes "aa" because 1 < 2.
        // Equal lengths fall back to String.compareTo.
        if (string2.length() != otherText.length()) {
            return string2.length() - otherText.length();
        }
        return string2.compareTo(otherText);
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object != null) {
            Class<?> clazz = object.getClass();
            if (CborString.class == clazz) {
                CborString cborString = (CborString)object;
                return this.text.equals(cborString.text);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the major type with the text so the hash agrees with equals.
        return Arrays.hashCode(new Object[]{Integer.valueOf(majorTypeOf((byte) 96)), this.text});
    }

    @Override
    public final String toString() {
        return "\"" + this.text + "\"";
    }
}
