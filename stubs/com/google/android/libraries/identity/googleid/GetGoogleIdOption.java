// Stands in for Google ID's sign-in option (GetGoogleIdOption) of AndroidX credentials. No sign-in
// service exists here: the option only carries the server client id.
package com.google.android.libraries.identity.googleid;

public final class GetGoogleIdOption {
    public final String clientId;

    public GetGoogleIdOption(String clientId) {
        this.clientId = clientId;
    }
}
