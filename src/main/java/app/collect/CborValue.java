package app.collect;

/**
 * Base of the CBOR values: each knows its major type and its nesting depth, and values order by
 * major type first.
 */
public abstract class CborValue implements Comparable {
    /**
     * The major type is the top three bits of a CBOR initial byte, so 0xA0 (a map) gives 5.
     */
    public static int majorTypeOf(byte initialByte) {
        return (initialByte & 0xff) >> 5;
    }

    public abstract int getMajorType();

    /**
     * Scalars nest nothing; maps count their levels.
     */
    public int getDepth() {
        return 0;
    }
}
