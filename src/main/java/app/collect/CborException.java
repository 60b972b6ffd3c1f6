/*
 * A checked exception that carries only a message string.
 */
package app.collect;

public final class CborException extends Exception {
    public CborException(String errorMessage) {
        super(errorMessage);
    }
}
