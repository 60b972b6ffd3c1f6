package app.collect;

import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * A method call from Dart: the method name and its arguments (a Map, a JSONObject or null).
 * Kind 1 instead carries a native library found in an APK: the open ZipFile and its entry.
 */
public final class MethodCall {
    private static MethodCall shared;
    public final int kind;
    public final String method;
    public final Object arguments;
    public ZipFile zipFile;
    public ZipEntry zipEntry;

    public MethodCall(String method, Object arguments) {
        this.kind = 0;
        this.method = method;
        this.arguments = arguments;
    }

    public MethodCall(int kind, boolean unused) {
        this.kind = kind;
        this.method = null;
        this.arguments = null;
    }

    public static synchronized MethodCall instance() {
        if (shared == null) shared = new MethodCall(0, false);
        return shared;
    }

    /** Null arguments give null; arguments that are neither a Map nor a JSONObject throw. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof JSONObject) return (T) ((JSONObject) arguments).opt(key);
        throw new ClassCastException();
    }
}
