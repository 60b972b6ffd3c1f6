/*
 * Adapts each platform insets dispatch into a WindowInsetsCompat, hands it to the callback, and
 * returns the callback's result as platform insets. The last insets seen are remembered in
 * lastInsets. Below API 30, InsetsDispatcher.dispatch also receives each dispatch for the
 * listener's own view first.
 */
package app.windowcompat;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class ViewInsetsListener implements View.OnApplyWindowInsetsListener {

    public final View view;
    public final InsetsCallback callback;
    public WindowInsetsCompat lastInsets;

    public ViewInsetsListener(View view, InsetsCallback callback) {
        this.view = view;
        this.callback = callback;
        this.lastInsets = null;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        WindowInsetsCompat fromWindowInsets = WindowInsetsCompat.fromWindowInsets(windowInsets, view);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            InsetsDispatcher.dispatch(windowInsets, this.view);
            // Insets equal to the previous ones skip the lastInsets update, but the callback still
            // runs.
            if (fromWindowInsets.equals(this.lastInsets)) {
                return this.callback.onApplyWindowInsets(view, fromWindowInsets).toWindowInsets();
            }
        }
        this.lastInsets = fromWindowInsets;
        return this.callback.onApplyWindowInsets(view, fromWindowInsets).toWindowInsets();
    }
}
