package app.windowcompat;

import android.view.WindowInsetsController;

public abstract class SystemBarsAppearanceHelper {
    /**
     * The second argument is a mask, so only bit 16 changes and other appearance bits are kept.
     */
    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    /**
     * Value 0 under mask 16 clears that bit alone.
     */
    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }
}
