/*
 * Wraps a byte array as a hash value whose equality, hash code and hex text are computed by
 * HashCodeBase.
 */
package app.collect;

import java.io.Serializable;

public final class ByteArrayHash extends HashCodeBase implements Serializable {
    public final byte[] bytes;

    public ByteArrayHash(byte[] bytes) {
        super(0);
        // Throws NullPointerException for a null array before the field is set.
        bytes.getClass();
        this.bytes = bytes;
    }
}
