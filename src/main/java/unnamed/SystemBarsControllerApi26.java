package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Light bars through the decor view's system UI flags: the status bar as StatusBarHelper does,
 * the navigation bar with flag 16 (SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).
 */
public class SystemBarsControllerApi26 extends StatusBarHelper {
    public SystemBarsControllerApi26(Window window) {
        super(window);
    }

    @Override
    public final void setLightNavigationBar(boolean isLight) {
        View decorView = this.window.getDecorView();
        if (isLight) {
            // drop FLAG_TRANSLUCENT_NAVIGATION, draw the bar backgrounds
            this.window.clearFlags(134217728);
            this.window.addFlags(Integer.MIN_VALUE);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 16);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & -17);
        }
    }
}
