package spans;

/**
 * Marks a span of text that is deleted as a whole.
 */
public interface AtomicSpan {
}
