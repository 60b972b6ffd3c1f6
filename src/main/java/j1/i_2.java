package j1;

import android.os.Bundle;

import java.util.HashMap;

import channel.MethodResult;

/**
 * Answers a credential request on a method result (kind 24, googleSignIn): on success the reply
 * is what the credential holds, on failure the request's error.
 */
public final class i_2 {
    public final MethodResult result;
    public final int kind;

    public i_2(MethodResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    /** The credential's type and each value of its data. */
    public final void e(String type, Bundle data) {
        HashMap<String, Object> reply = new HashMap<>();
        for (String key : data.keySet()) reply.put(key, data.get(key));
        reply.put("type", type);
        result.success(reply);
    }

    public final void f(a0.e_2 error) {
        result.error("FAIL", error.getMessage(), error.type);
    }
}
