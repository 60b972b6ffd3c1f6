// Stand-in for the Flutter engine's key-event response handler: receives the framework's verdict
// whether a key event was handled.
package l2;

public interface w_2 {
    void a(boolean handled);
}
