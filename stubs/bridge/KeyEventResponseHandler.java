// Stand-in for the Flutter engine's key-event response handler: receives the framework's verdict
// whether a key event was handled.
package bridge;

public interface KeyEventResponseHandler {
    void onFrameworkResponse(boolean handled);
}
