package values;

/**
 * A value an Optional can hold; equality and text are the holder's own.
 */
public interface ValueHolder {
}
