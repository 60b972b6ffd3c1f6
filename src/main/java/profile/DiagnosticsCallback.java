package profile;

/**
 * Told how installing the app's profile went.
 */
public interface DiagnosticsCallback {
    void onResultCode(int resultCode, Object data);

    void onSkipped();
}
