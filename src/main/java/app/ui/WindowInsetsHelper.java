package app.ui;

import android.view.WindowInsetsController;

/*
 * Clears APPEARANCE_LIGHT_STATUS_BARS (mask 8); WindowInsetsController
 * is API 30+.
 */
public abstract class WindowInsetsHelper {
    public static void clearLightStatusBars(final WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }
}
