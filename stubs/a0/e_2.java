// Stands in for AndroidX credentials' GetCredentialException: a failed credential request, with
// its message and its type. No sign-in service exists here.
package a0;

public final class e_2 extends Exception {
    public final String type;

    public e_2(String message, String type) {
        super(message);
        this.type = type;
    }
}
