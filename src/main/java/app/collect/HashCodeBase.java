/*
 * Supplies equality, hashing and lowercase hex text for hash values by reading the byte array of
 * ByteArrayHash. Each method casts this, and in equals the other object, to ByteArrayHash, so
 * these methods require ByteArrayHash instances. Two values are equal when their bytes match in
 * length and content, and the hash code is built from the leading bytes.
 */
package app.collect;

import checks.Failures;

public abstract class HashCodeBase {
    /**
     * Lookup table that maps a nibble 0..15 to its lowercase hex digit.
     */
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public HashCodeBase() {
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof HashCodeBase) {
            HashCodeBase hashCodeBase = (HashCodeBase)object;
            byte[] bytes = ((ByteArrayHash)this).bytes;
            int bits = bytes.length * 8;
            byte[] otherBytes = ((ByteArrayHash)hashCodeBase).bytes;
            // Lengths in bits are compared first, and only equal lengths reach the byte loop.
            if (bits == otherBytes.length * 8) {
                int otherLength = otherBytes.length;
                int same;
                if (bytes.length == otherLength) {
                    // Compares every byte without stopping early
                    same = 1;
                    for (int index = 0; index < bytes.length; index++) {
                        same &= bytes[index] == otherBytes[index] ? 1 : 0;
                    }
                } else {
                    same = 0;
                }
                if (same != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        byte[] bytes = ((ByteArrayHash)this).bytes;
        int bits = bytes.length * 8;
        int index = 1;
        // With at least four bytes, the first four form a little-endian int, so bytes 01 02 03 04
        // give 0x04030201.
        if (bits >= 32) {
            int length = bytes.length;
            if (length >= 4) {
                int byte0 = bytes[0] & 0xff;
                int byte1 = bytes[1] & 0xff;
                int byte2 = bytes[2] & 0xff;
                return (bytes[3] & 0xff) << 24 | (byte0 | byte1 << 8 | byte2 << 16);
            }
            Failures.fail(CollectUtils.format("HashCode#asInt() requires >= 4 bytes (it only has %s bytes).", length));
            return 0;
        }
        // Shorter arrays fold every byte in little-endian order, so AB CD gives 0xCDAB.
        int value = bytes[0] & 0xff;
        for (; index < bytes.length; index++) {
            value |= (bytes[index] & 0xff) << index * 8;
        }
        return value;
    }

    @Override
    public final String toString() {
        byte[] bytes = ((ByteArrayHash)this).bytes;
        int length = bytes.length;
        StringBuilder stringBuilder = new StringBuilder(length + length);
        for (int index = 0; index < length; index++) {
            byte b = bytes[index];
            char[] digits = HashCodeBase.HEX_DIGITS;
            // The >> shift sign-extends negative bytes, and & 0xf masks that away, so byte -1
            // gives "ff".
            stringBuilder.append(digits[b >> 4 & 0xf]);
            stringBuilder.append(digits[b & 0xf]);
        }
        return stringBuilder.toString();
    }

    /**
     * The int argument is ignored.
     */
    public HashCodeBase(int i) {
    }
}
