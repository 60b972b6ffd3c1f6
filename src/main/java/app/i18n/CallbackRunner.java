/*
 * Runnable that passes the stored map to a one-argument Kotlin function when run, so the call can
 * be posted to a handler or thread; run makes the same call on either branch of kind.
 */
package app.i18n;

import java.util.Map;

/** 맵을 콜백에 넘겨 호출하는 Runnable. */
public final class CallbackRunner implements Runnable {
    public final kotlin.jvm.functions.Function1 callback;
    public final Object argument;
    public final int kind;

    public CallbackRunner(kotlin.jvm.functions.Function1 callback, Map argument, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.argument = argument;
    }

    @Override
    public void run() {
        if (kind != 0) {
            callback.invoke(argument);
            return;
        }
        callback.invoke(argument);
    }
}
