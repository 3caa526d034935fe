package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Light bars through the decor view's system UI flags: the status bar as StatusBarHelper does,
 * the navigation bar with SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.
 */
public class SystemBarsControllerApi26 extends StatusBarHelper {
    public SystemBarsControllerApi26(Window window) {
        super(window);
    }

    @Override
    public final void setLightNavigationBar(boolean isLight) {
        View decorView = this.window.getDecorView();
        if (isLight) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}
