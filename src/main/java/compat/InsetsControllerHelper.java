/*
 * Switches the status bar between dark icons for a light background and the default, through the
 * window's insets controller.
 */
package compat;

import android.view.WindowInsetsController;

public abstract class InsetsControllerHelper {
    /**
     * The second argument is a mask, so only the light-status-bars bit (8) changes.
     */
    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        // Appearance 0 under the same mask clears only that bit and leaves the other appearance
        // flags as they were.
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
