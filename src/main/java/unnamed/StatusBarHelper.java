package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper extends ParcelWriter {
    public final Window window;

    public StatusBarHelper(Window window) {
        this.window = window;
    }

    @Override
    public final void setLightStatusBar(boolean isLight) {
        // The light case changes two window flags and sets the light status bar flag on the decor
        // view. The dark case only clears that flag, and leaves the window flags as
        // they are.
        if (isLight) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = this.window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            View decorView2 = this.window.getDecorView();
            decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
