// Stands in for AndroidX credentials' framework provider (the platform CredentialManager, API 34+).
// No sign-in service exists here: it is never available, and a request is answered with its error.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import app.channel.SignInCallback;

import java.util.concurrent.Executor;

public final class CredentialProviderFrameworkImpl implements CredentialProvider {
    public final Context context;

    public CredentialProviderFrameworkImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return false;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, SignInCallback callback) {
        executor.execute(() -> callback.onError(new GetCredentialException("No credential service on this device",
                "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION")));
    }
}
