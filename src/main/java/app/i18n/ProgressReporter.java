/*
 * Runnable that sends one progress value to an EventSink as a "progress" event with no extra data.
 * ProgressCallback creates it for the main handler.
 */
package app.i18n;

import events.EventSink;

public final class ProgressReporter implements Runnable {
    public final EventSink callback;
    public final double progress;

    public ProgressReporter(EventSink eventSink, double d) {
        this.callback = eventSink;
        this.progress = d;
    }

    @Override
    public final void run() {
        this.callback.event("progress", Double.valueOf(this.progress), null);
    }
}
