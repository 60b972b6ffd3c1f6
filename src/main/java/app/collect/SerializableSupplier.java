/*
 * Holds one fixed instance in a serializable wrapper. Equality uses CollectUtils.equal on the held
 * instances, and toString renders "Suppliers.ofInstance(...)".
 */
package app.collect;

import java.io.Serializable;
import java.util.Arrays;

public final class SerializableSupplier implements Serializable {
    public final Object instance;

    public SerializableSupplier(Object instance) {
        this.instance = instance;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof SerializableSupplier) {
            SerializableSupplier serializableSupplier = (SerializableSupplier)object;
            return CollectUtils.equal(this.instance, serializableSupplier.instance);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode over one element gives 31 plus the element's hash, or 31 for null.
        return Arrays.hashCode(new Object[]{this.instance});
    }

    @Override
    public final String toString() {
        return "Suppliers.ofInstance(" + this.instance.toString() + ")";
    }
}
