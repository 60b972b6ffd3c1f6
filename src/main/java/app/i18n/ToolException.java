/*
 * Checked exception whose message is also kept in a public field.
 */
package app.i18n;

public final class ToolException extends Exception {
    public final String message;

    public ToolException(String message) {
        super(message);
        this.message = message;
    }
}
