// Stand-in for the Flutter engine (FlutterEngine) that a FlutterActivity creates: here it owns the
// messenger that joins the app's channels to the Dart side, and its key-event response handler.
package host;

import app.channel.ChannelMethodHandler;
import bridge.KeyEventResponseHandler;
import bridge.Messenger;

public final class Engine {
    private final Messenger messenger = new Messenger();

    /** Receives the verdict on a key event the engine sent to the framework. */
    public KeyEventResponseHandler keyResponseHandler = handled -> {
    };

    public Messenger getMessenger() {
        return messenger;
    }

    /** The engine's part in a key event: the framework's JSON reply is unpacked by the app's pair. */
    public void keyReply(Object reply) {
        new ChannelMethodHandler(new ChannelMethodHandler(keyResponseHandler)).reply(reply);
    }
}
