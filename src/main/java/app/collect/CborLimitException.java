package app.collect;

/**
 * Thrown when a CBOR value would pass a size or depth limit.
 */
public final class CborLimitException extends Exception {
    public CborLimitException(String message) {
        super(message);
    }
}
