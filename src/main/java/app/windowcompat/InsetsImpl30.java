/*
 * Adds nothing to the API 29 insets: the host and the platform insets pass straight up.
 */
package app.windowcompat;

import android.view.WindowInsets;

/**
 * Insets on API 30 and above.
 */
public class InsetsImpl30 extends InsetsImpl29 {
    public static int API30_MARKER;

    public InsetsImpl30(WindowInsetsCompat host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }
}
