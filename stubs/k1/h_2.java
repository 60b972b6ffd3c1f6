// Stands in for AndroidX credentials' provider factory (CredentialProviderFactory), which looks for
// a sign-in provider (Play services) installed with the app. No sign-in service exists here, so
// b() finds no provider and gives null.
package k1;

import android.content.Context;

public final class h_2 {
    public final Context context;
    public final int kind;

    public h_2(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public z.j_2 b() {
        return null;
    }
}
