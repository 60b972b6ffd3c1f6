// Stands in for AndroidX credentials' framework provider (the platform CredentialManager, API 34+).
// No sign-in service exists here: it is never available, and a request is answered with its error.
package z;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class l_2 implements j_2 {
    public final Context context;

    public l_2(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return false;
    }

    @Override
    public void onGetCredential(Context context, n_2 request, CancellationSignal cancellationSignal, Executor executor, j1.i_2 callback) {
        executor.execute(() -> callback.f(new a0.e_2("No credential service on this device",
                "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION")));
    }
}
