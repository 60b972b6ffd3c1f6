package input;

/**
 * The input connection edits go through; edits between the two calls form one batch.
 */
public interface EditConnection {
    boolean beginBatchEdit();

    boolean endBatchEdit();
}
