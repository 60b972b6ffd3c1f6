package app.windowcompat;

import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

/**
 * Holds the platform insets, and the root insets and root view of an attached view.
 */
public class InsetsImpl20 extends InsetsImpl {
    public final WindowInsets platformInsets;
    public WindowInsetsCompat rootInsets;
    public View rootView;

    public InsetsImpl20(WindowInsetsCompat host, WindowInsets platformInsets) {
        super(host);
        this.platformInsets = platformInsets;
    }

    @Override
    public void setRootInsets(WindowInsetsCompat rootInsets) {
        this.rootInsets = rootInsets;
    }

    @Override
    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public WindowInsets toWindowInsets() {
        return platformInsets;
    }

    /**
     * Equal when the platform insets and the root insets are.
     */
    @Override
    public boolean equals(Object object) {
        if (!super.equals(object)) return false;
        InsetsImpl20 other = (InsetsImpl20) object;
        return Objects.equals(platformInsets, other.platformInsets) && Objects.equals(rootInsets, other.rootInsets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(platformInsets);
    }
}
