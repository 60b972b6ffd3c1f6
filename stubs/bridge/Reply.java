// Stand-in for the Flutter engine's reply to a message (BinaryMessenger.BinaryReply), also used for
// the framework's answer to a key event.
package bridge;

public interface Reply {
    void reply(Object reply);
}
