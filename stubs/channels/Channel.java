// Stand-in for the Flutter engine's method channel (MethodChannel): a named channel on the engine's
// messenger. Calls from Dart reach the handler set here; event(..) invokes a Dart method.
package channels;

import bridge.Messenger;
import channel.MethodResult;
import events.EventSink;
import messaging.CallHandler;
import messaging.MethodCodec;

public class Channel implements EventSink {
    public final int kind;
    public final Messenger messenger;
    public final String name;
    public final MethodCodec codec;

    public Channel(Messenger messenger, String name, MethodCodec codec, int kind) {
        this.kind = kind;
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public Channel(int kind) {
        this(null, null, null, kind);
    }

    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    @Override
    public void event(String method, Object arguments, MethodResult callback) {
        messenger.invokeDart(name, method, arguments, callback);
    }
}
