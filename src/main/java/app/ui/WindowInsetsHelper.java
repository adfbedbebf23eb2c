/*
 * Passing 0 as the value with that flag as the mask clears only that bit and leaves the other
 * system bar appearance flags unchanged.
 */
package app.ui;

import android.view.WindowInsetsController;

/*
 * Clears APPEARANCE_LIGHT_STATUS_BARS; WindowInsetsController
 * is API 30+.
 */
public abstract class WindowInsetsHelper {
    public static void clearLightStatusBars(final WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
