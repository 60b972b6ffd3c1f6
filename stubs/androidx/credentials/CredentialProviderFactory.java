// Stands in for AndroidX credentials' provider factory (CredentialProviderFactory), which looks for
// a sign-in provider (Play services) installed with the app. No sign-in service exists here, so
// getBestAvailableProvider() finds no provider and gives null.
package androidx.credentials;

import android.content.Context;

public final class CredentialProviderFactory {
    public final Context context;

    public CredentialProviderFactory(Context context) {
        this.context = context;
    }

    public CredentialProvider getBestAvailableProvider() {
        return null;
    }
}
