package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Light bars through the window's WindowInsetsController appearance bits.
 */
public class SystemBarsControllerApi30 extends ParcelWriter {
    public final Window window;

    public SystemBarsControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public final void setLightStatusBar(boolean isLight) {
        if (isLight) {
            SystemBarsAppearance.setLightStatusBars(this.window.getInsetsController(), WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            SystemBarsAppearance.clearAppearance(this.window.getInsetsController(), WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    @Override
    public final void setLightNavigationBar(boolean isLight) {
        if (isLight) {
            SystemBarsAppearance.setLightNavigationBars(this.window.getInsetsController(), WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            SystemBarsAppearance.clearAppearance(this.window.getInsetsController(), WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }
}
