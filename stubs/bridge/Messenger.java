// Stand-in for the Flutter engine's messenger (BinaryMessenger / DartExecutor). Method calls go
// straight through as objects: send(..) delivers a call from Dart to the handler registered for a
// channel (a missing handler answers notImplemented, a throwing handler answers an error), and
// invokeDart(..) hands the app's calls to the Dart-side stand-in set in `dart` (none set: the call
// is answered notImplemented, as when no Dart handler exists).
package bridge;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.collect.MethodCall;
import channel.MethodResult;
import messaging.CallHandler;

public final class Messenger {
    /** The Dart side of the engine: receives the method calls the app makes to Dart. */
    public interface Dart {
        void onCall(String channel, String method, Object arguments, MethodResult callback);
    }

    public volatile Dart dart;
    private final Map<String, CallHandler> handlers = new ConcurrentHashMap<>();

    public void setMethodCallHandler(String channel, CallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Delivers a method call from Dart; call it on the main thread, as the engine does. */
    public void send(String channel, MethodCall call, MethodResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.handleRequest(call, result);
        } catch (Exception e) {
            Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            result.error("error", e.getMessage(), trace.toString());
        }
    }

    /** A method call from the app to Dart. */
    public void invokeDart(String channel, String method, Object arguments, MethodResult callback) {
        Dart d = dart;
        if (d != null) d.onCall(channel, method, arguments, callback);
        else if (callback != null) callback.notImplemented();
    }
}
