// Stand-in for the Flutter engine's binary message handler (BinaryMessenger.BinaryMessageHandler).
package messaging;

import java.nio.ByteBuffer;

import bridge.Reply;

public interface MessageHandler {
    void onDiagnosticData(ByteBuffer message, Reply reply);
}
