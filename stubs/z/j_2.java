// Stands in for AndroidX credentials' CredentialProvider interface. No sign-in service exists here,
// so no provider implements it on this device.
package z;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface j_2 {
    boolean isAvailableOnDevice();

    void onGetCredential(Context context, n_2 request, CancellationSignal cancellationSignal, Executor executor, j1.i_2 callback);
}
