// Stands in for AndroidX credentials' CredentialProvider interface. No sign-in service exists here,
// so no provider implements it on this device.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import app.channel.SignInCallback;

import java.util.concurrent.Executor;

public interface CredentialProvider {
    boolean isAvailableOnDevice();

    void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, SignInCallback callback);
}
