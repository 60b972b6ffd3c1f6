package app.windowcompat;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsDispatcher {
    private InsetsDispatcher() {
    }

    /**
     * Hands raw insets to the insets-animation callbacks of the view below API 30; the app sets
     * no such callback, so there is no one to hand them to.
     */
    public static void dispatch(WindowInsets windowInsets, View view) {
    }
}
