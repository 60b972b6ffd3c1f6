package app.windowcompat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class LegacyNavigationBarController extends LegacyStatusBarController {
    
    public LegacyNavigationBarController(Window window) {
        super(window);
    }

    /**
     * Same pattern as the status bar, using bit 16 of the decor view's system UI visibility;
     * translucent navigation is cleared first.
     */
    @Override
    public final void setLightNavigationBar(boolean z) {
        Window window = this.window;
        if (z) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(Integer.MIN_VALUE);
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | 16);
        } else {
            // Clearing removes only bit 16 and leaves the window flags as the light branch left
            // them.
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~16);
        }
    }
}
