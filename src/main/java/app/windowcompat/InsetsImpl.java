package app.windowcompat;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets with no platform insets behind them; the subclasses by API level hold the platform's.
 */
public class InsetsImpl {
    public static int BASE_MARKER;

    public final WindowInsetsCompat host;

    public InsetsImpl(WindowInsetsCompat host) {
        this.host = host;
    }

    public void setRootInsets(WindowInsetsCompat rootInsets) {
    }

    public void setRootView(View rootView) {
    }

    public WindowInsets toWindowInsets() {
        return null;
    }

    @Override
    public boolean equals(Object object) {
        return object != null && object.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
