/*
 * Delivers an exception to a MethodResult as an error whose code depends on which operation
 * failed. YoutubeDlUpdater posts one to the main handler with kind 2 when initialization fails and
 * with kind 1 when an update fails.
 */
package app.i18n;

import channel.MethodResult;

public final class ErrorReporter implements Runnable {
    /** Selects the error code reported for the exception. */
    public final int kind;
    public final MethodResult callback;
    public final Exception error;

    public ErrorReporter(MethodResult methodResult, Exception exc, int i) {
        this.kind = i;
        this.callback = methodResult;
        this.error = exc;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 map to DOWNLOAD, UPDATE, INIT and PROBE, and any other value, negative ones
        // included, falls to CHAPTERS. The exception message, which may be null, becomes the error
        // text, and no details are sent.
        switch (this.kind) {
            case 0:
                MethodResult methodResult = this.callback;
                Exception exc = this.error;
                methodResult.error("DOWNLOAD", exc.getMessage(), null);
                return;
            case 1:
                MethodResult methodResult2 = this.callback;
                Exception exc2 = this.error;
                methodResult2.error("UPDATE", exc2.getMessage(), null);
                return;
            case 2:
                MethodResult methodResult3 = this.callback;
                Exception exc3 = this.error;
                methodResult3.error("INIT", exc3.getMessage(), null);
                return;
            case 3:
                MethodResult methodResult4 = this.callback;
                Exception exc4 = this.error;
                methodResult4.error("PROBE", exc4.getMessage(), null);
                return;
            default:
                MethodResult methodResult5 = this.callback;
                Exception exc5 = this.error;
                methodResult5.error("CHAPTERS", exc5.getMessage(), null);
                return;
        }
    }
}
