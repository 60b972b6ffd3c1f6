/*
 * Sets light or dark appearance for the status and navigation bars on windows that have a
 * WindowInsetsController. Each setter writes the state in two places, first the legacy decor-view
 * visibility flag and then the insets controller's appearance. Both setters follow the same
 * set-or-clear pattern.
 */
package app.windowcompat;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class ModernWindowStyler extends SongListFetcher {
    
    public final WindowInsetsController insetsController;
    public final Window window;

    public ModernWindowStyler(Window window) {
        super();
        // The controller is read once here. Since getInsetsController is called on the window, a
        // null window fails at construction.
        this.insetsController = window.getInsetsController();
        this.window = window;
    }

    @Override
    public final void setLightNavigationBar(boolean z) {
        Window window = this.window;
        // The legacy flag is updated before the controller, so both describe the same state once
        // the call returns.
        if (z) {
            if (window != null) {
                View view = window.getDecorView();
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            // Navigation-bar appearance goes through SystemBarsAppearanceHelper, whose mask leaves
            // the other appearance bits as they were.
            SystemBarsAppearanceHelper.setLightNavigationBars(this.insetsController);
        } else {
            if (window != null) {
                View view = window.getDecorView();
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            SystemBarsAppearanceHelper.clearLightNavigationBars(this.insetsController);
        }
    }

    @Override
    public final void setLightStatusBar(boolean z) {
        Window window = this.window;
        if (z) {
            if (window != null) {
                View view = window.getDecorView();
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            // Status-bar appearance goes through compat.InsetsControllerHelper, in the same order
            // as the navigation setter.
            compat.InsetsControllerHelper.setLightStatusBars(this.insetsController);
        } else {
            if (window != null) {
                View view = window.getDecorView();
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            compat.InsetsControllerHelper.clearLightStatusBars(this.insetsController);
        }
    }
}
