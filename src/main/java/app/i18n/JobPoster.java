/*
 * Forwards a map to an EventSink as a "job" event when kind is 0, or as a "toolJob" event for any
 * other kind. It returns Unit so it can serve as a Kotlin callback.
 */
package app.i18n;

import java.util.Map;

import kotlin.Unit;
import events.EventSink;
import kotlin.jvm.functions.Function1;

public final class JobPoster implements Function1 {
    public final int kind;
    public final EventSink callback;

    public JobPoster(EventSink eventSink, int i) {
        this.kind = i;
        this.callback = eventSink;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                ((Map) obj).getClass();
                this.callback.event("job", obj, null);
                return Unit.INSTANCE;
            default:
                ((Map) obj).getClass();
                this.callback.event("toolJob", obj, null);
                return Unit.INSTANCE;
        }
    }

}
