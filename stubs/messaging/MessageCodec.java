// Stand-in for the Flutter engine's message codec: decodes a message buffer holding UTF-8 JSON
// text (as the engine's JSON message codec does) into JSONObject/JSONArray/String/Number/Boolean.
package messaging;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONTokener;

public final class MessageCodec {
    public static final MessageCodec INSTANCE = new MessageCodec();

    private MessageCodec() {
    }

    public static Object decodeMessage(ByteBuffer message) {
        if (message == null) return null;
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
