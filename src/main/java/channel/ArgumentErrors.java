package channel;

/** Throw helper for a bad argument: the message is the text followed by the value. */
public final class ArgumentErrors {
    private ArgumentErrors() {
    }

    public static void fail(Object value, String text) {
        throw new IllegalArgumentException(text + value);
    }
}
