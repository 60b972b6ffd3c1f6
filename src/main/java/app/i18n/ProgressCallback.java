/*
 * Kotlin callback that receives a progress fraction and posts it, wrapped in a ProgressReporter,
 * to the activity's main handler. The event is therefore sent from the handler's thread rather
 * than from the caller's thread.
 */
package app.i18n;

import net.calnovia.calnovia_app.MainActivity;

import kotlin.Unit;
import events.EventSink;
import kotlin.jvm.functions.Function1;

/** Posts each progress value to the main thread as a "progress" event. */
public final class ProgressCallback implements Function1 {
    public final MainActivity activity;

    public final EventSink callback;

    public ProgressCallback(MainActivity activity, EventSink callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null Double, because unboxing otherwise throws before
        // anything is posted.
        double frac = (Double) obj;
        {
            this.activity.mainHandler.post(new ProgressReporter(this.callback, frac));
            return Unit.INSTANCE;
        }
    }

}
