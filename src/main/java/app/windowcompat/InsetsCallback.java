package app.windowcompat;

import android.view.View;

/**
 * Answers the insets a view is given with the insets left for its children.
 */
public interface InsetsCallback {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
