// Stand-in for the Flutter engine's method-call handler (MethodChannel.MethodCallHandler). A handler
// that throws is answered with an error by the messenger, as a channel does.
package messaging;

import app.collect.MethodCall;
import channel.MethodResult;

public interface CallHandler {
    void handleRequest(MethodCall call, MethodResult result) throws Exception;
}
