/*
 * Represents an optional holding a ValueHolder. It always reports itself present and returns that
 * holder as its reference. Equality, hashing and text all delegate to the holder, so the holder
 * must be non-null.
 */
package app.collect;

import values.ValueHolder;

public final class PresentOptional extends Optional {
    public final ValueHolder reference;

    public PresentOptional(ValueHolder reference) {
        this.reference = reference;
    }

    @Override
    public final Object getReference() {
        return this.reference;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final boolean equals(Object object) {
        // Only another PresentOptional whose reference is equal counts as equal.
        if (object instanceof PresentOptional) {
            PresentOptional presentOptional = (PresentOptional) object;
            return this.reference.equals(presentOptional.reference);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Offsets the reference's hash by a fixed constant.
        return this.reference.hashCode() + 1502476572;
    }

    @Override
    public final String toString() {
        return "Optional.of(" + this.reference.toString() + ")";
    }
}
