// Stands in for Google ID's sign-in option (GetGoogleIdOption) of AndroidX credentials. No sign-in
// service exists here: the option only carries the server client id.
package i2;

public final class b_2 {
    public final String clientId;

    public b_2(String clientId) {
        this.clientId = clientId;
    }
}
