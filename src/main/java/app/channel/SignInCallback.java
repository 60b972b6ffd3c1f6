package app.channel;

import android.os.Bundle;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.HashMap;

import channel.MethodResult;

/**
 * Answers a credential request (googleSignIn) on a method result: on success the reply is what
 * the credential holds, on failure the request's error.
 */
public final class SignInCallback {
    public final MethodResult result;

    public SignInCallback(MethodResult result) {
        this.result = result;
    }

    /** The credential's type and each value of its data. */
    public final void onResult(String type, Bundle data) {
        HashMap<String, Object> reply = new HashMap<>();
        for (String key : data.keySet()) reply.put(key, data.get(key));
        reply.put("type", type);
        result.success(reply);
    }

    public final void onError(GetCredentialException error) {
        result.error("FAIL", error.getMessage(), error.type);
    }
}
