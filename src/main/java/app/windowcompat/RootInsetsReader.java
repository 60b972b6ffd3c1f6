package app.windowcompat;

import android.view.View;
import android.view.WindowInsets;

public final class RootInsetsReader {
    private RootInsetsReader() {
    }

    /**
     * The insets the view's window was last given, or null before there are any.
     */
    public static WindowInsetsCompat read(View view) {
        WindowInsets rootInsets = view.getRootWindowInsets();
        return rootInsets == null ? null : new WindowInsetsCompat(rootInsets);
    }
}
