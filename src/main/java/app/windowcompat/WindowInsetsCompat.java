/*
 * Wraps platform WindowInsets in an InsetsImpl picked by API level at construction. Equality and
 * hashing delegate to that impl. fromWindowInsets also attaches the root insets and root view when
 * the view is attached.
 */
package app.windowcompat;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;

public final class WindowInsetsCompat {

    public final InsetsImpl impl;

    public WindowInsetsCompat(WindowInsets windowInsets) {
        int sdkInt = Build.VERSION.SDK_INT;
        // The newest matching level wins: API 29 gets InsetsImpl29, and anything below P gets
        // InsetsImpl20.
        if (sdkInt >= Build.VERSION_CODES.R) {
            impl = new InsetsImpl30(this, windowInsets);
        } else if (sdkInt >= Build.VERSION_CODES.Q) {
            impl = new InsetsImpl29(this, windowInsets);
        } else if (sdkInt >= Build.VERSION_CODES.P) {
            impl = new InsetsImpl28(this, windowInsets);
        } else {
            impl = new InsetsImpl20(this, windowInsets);
        }
    }

    public static WindowInsetsCompat fromWindowInsets(WindowInsets windowInsets, View view) {
        WindowInsetsCompat windowInsetsCompat = new WindowInsetsCompat(Objects.requireNonNull(windowInsets));
        // Null or detached views get no root insets or root view, and the wrapper keeps only the
        // platform insets.
        if (view != null && view.isAttachedToWindow()) {
            int i = ViewInsetsHelper.MARKER;
            WindowInsetsCompat windowInsetsCompat2 = RootInsetsReader.read(view);
            InsetsImpl insetsImpl = windowInsetsCompat.impl;
            insetsImpl.setRootInsets(windowInsetsCompat2);
            insetsImpl.setRootView(view.getRootView());
        }
        return windowInsetsCompat;
    }

    /**
     * The platform insets behind these, or null for the empty ones.
     */
    public final WindowInsets toWindowInsets() {
        return impl.toWindowInsets();
    }

    @Override
    public final boolean equals(Object obj) {
        // Two wrappers are equal when their impls are equal, which is what ViewInsetsListener
        // relies on to detect repeated insets.
        return (this == obj) || ((obj instanceof WindowInsetsCompat) && Objects.equals(impl, ((WindowInsetsCompat) obj).impl));
    }

    @Override
    public final int hashCode() {
        InsetsImpl insetsImpl = impl;
        return insetsImpl == null ? 0 : insetsImpl.hashCode();
    }

    public WindowInsetsCompat() {
        // The no-argument form uses the base InsetsImpl rather than a level-specific one.
        impl = new InsetsImpl(this);
    }

    // Reads a static field so that the implementation class for this API level gets loaded.
    static {
        int i = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? InsetsImpl30.API30_MARKER : InsetsImpl.BASE_MARKER;
    }
}
