/*
 * Static helpers over WindowInsetsController.setSystemBarsAppearance, whose first argument is the
 * appearance value and whose second is the mask of bits it may change.
 */
package unnamed;

import android.view.WindowInsetsController;

public abstract class SystemBarsAppearance {
    public static void clearAppearance(WindowInsetsController windowInsetsController, int i) {
        // Passes 0 as the appearance with i as the mask, which clears every bit set in i.
        windowInsetsController.setSystemBarsAppearance(0, i);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController, int i) {
        // The mask is fixed at 16 while i supplies the value, so only bit 16 can change.
        windowInsetsController.setSystemBarsAppearance(i, 16);
    }

    public static void setLightStatusBars(WindowInsetsController windowInsetsController, int i) {
        // Same pattern with the mask fixed at 8, so only bit 8 can change.
        windowInsetsController.setSystemBarsAppearance(i, 8);
    }
}
