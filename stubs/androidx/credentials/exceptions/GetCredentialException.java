// Stands in for AndroidX credentials' GetCredentialException: a failed credential request, with
// its message and its type. No sign-in service exists here.
package androidx.credentials.exceptions;

public final class GetCredentialException extends Exception {
    public final String type;

    public GetCredentialException(String message, String type) {
        super(message);
        this.type = type;
    }
}
