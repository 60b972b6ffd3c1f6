package app.windowcompat;

import android.view.WindowInsets;

/**
 * Insets on API 28 and above.
 */
public class InsetsImpl28 extends InsetsImpl20 {
    public InsetsImpl28(WindowInsetsCompat host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }
}
