/*
 * Runnable that completes a MethodResult successfully with a string value. YoutubeDlUpdater posts
 * one with the version string, using kind 1 after initialization and kind 0 after an update.
 */
package app.i18n;

import channel.MethodResult;

public final class ResultPoster implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final String value;

    public ResultPoster(MethodResult methodResult, String str, int i) {
        this.kind = i;
        this.callback = methodResult;
        this.value = str;
    }

    @Override
    public final void run() {
        // Both kinds deliver the value the same way, so the kind only records which path created
        // the runnable.
        switch (this.kind) {
            case 0:
                MethodResult methodResult = this.callback;
                String str = this.value;
                methodResult.success(str);
                return;
            default:
                MethodResult methodResult2 = this.callback;
                String str2 = this.value;
                methodResult2.success(str2);
                return;
        }
    }
}
