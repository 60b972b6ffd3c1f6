// Stand-in for the Flutter engine (FlutterEngine) that a FlutterActivity creates: here it only
// owns the messenger that joins the app's channels to the Dart side.
package host;

import bridge.Messenger;

public final class Engine {
    private final Messenger messenger = new Messenger();

    public Messenger getMessenger() {
        return messenger;
    }
}
