// Stand-in for the Flutter engine's method-call result (MethodChannel.Result): the answer a
// platform-side handler gives to one method call coming from Dart.
package channel;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
