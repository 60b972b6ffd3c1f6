package app.windowcompat;

import android.view.WindowInsets;

/**
 * Insets on API 29 and above.
 */
public class InsetsImpl29 extends InsetsImpl28 {
    public InsetsImpl29(WindowInsetsCompat host, WindowInsets platformInsets) {
        super(host, platformInsets);
    }
}
