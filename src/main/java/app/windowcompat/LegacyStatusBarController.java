/*
 * Switches a pre-R window's status bar into or out of light mode by changing window flags and the
 * decor view's system UI visibility bits. The Window is kept in a public field, which the
 * navigation-bar subclass reuses.
 */
package app.windowcompat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class LegacyStatusBarController extends SongListFetcher {

    public final Window window;

    public LegacyStatusBarController(Window window) {
        this.window = window;
    }

    @Override
    public final void setLightStatusBar(boolean z) {
        Window window = this.window;
        if (z) {
            // Light mode needs the window to draw the bar background itself. So translucency is
            // cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added before the bit is set.
            // Leaving light mode removes only the bit.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
