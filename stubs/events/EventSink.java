// Stand-in for invoking a Dart method over a Flutter method channel (MethodChannel.invokeMethod).
package events;

import channel.MethodResult;

public interface EventSink {
    void event(String method, Object arguments, MethodResult callback);
}
