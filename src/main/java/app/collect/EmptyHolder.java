/*
 * Holds one shared EmptyImmutable instance, created when the class initializes.
 */
package app.collect;

public abstract class EmptyHolder {
    public static final EmptyImmutable EMPTY = new EmptyImmutable();
}
