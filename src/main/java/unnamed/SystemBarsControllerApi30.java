package unnamed;

import android.view.Window;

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
            SystemBarsAppearance.setLightStatusBars(this.window.getInsetsController(), 8);
        } else {
            SystemBarsAppearance.clearAppearance(this.window.getInsetsController(), 8);
        }
    }

    @Override
    public final void setLightNavigationBar(boolean isLight) {
        if (isLight) {
            SystemBarsAppearance.setLightNavigationBars(this.window.getInsetsController(), 16);
        } else {
            SystemBarsAppearance.clearAppearance(this.window.getInsetsController(), 16);
        }
    }
}
