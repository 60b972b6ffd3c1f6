package app.windowcompat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class LegacyNavigationBarController extends LegacyStatusBarController {
    
    public LegacyNavigationBarController(Window window) {
        super(window);
    }

    /**
     * Same pattern as the status bar, using the decor view's SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
     * translucent navigation is cleared first.
     */
    @Override
    public final void setLightNavigationBar(boolean z) {
        Window window = this.window;
        if (z) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            // Clearing removes only that flag and leaves the window flags as the light branch left
            // them.
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
