// Stand-in for the Flutter engine's method codec (StandardMethodCodec). Calls go through the
// stand-in messenger as objects, so this codec only names the encoding a channel uses.
package messaging;

public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec();

    private MethodCodec() {
    }
}
