// Stands in for AndroidX credentials' GetCredentialRequest. No sign-in service exists here: the
// request only carries its options.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.List;

public final class GetCredentialRequest {
    public final List<GetGoogleIdOption> options;

    public GetCredentialRequest(List<GetGoogleIdOption> options) {
        this.options = options;
    }
}
