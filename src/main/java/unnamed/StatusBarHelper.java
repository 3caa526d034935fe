package unnamed;

import android.view.View;
import android.view.Window;

public class StatusBarHelper extends ParcelWriter {
    public final Window window;

    public StatusBarHelper(Window window) {
        this.window = window;
    }

    @Override
    public final void setLightStatusBar(boolean isLight) {
        // The light case changes two window flags and sets bit 8192 on the decor view. The dark
        // case only clears that bit, since -8193 is its complement, and leaves the window flags as
        // they are.
        if (isLight) {
            this.window.clearFlags(67108864);
            this.window.addFlags(Integer.MIN_VALUE);
            View decorView = this.window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 8192);
        } else {
            View decorView2 = this.window.getDecorView();
            decorView2.setSystemUiVisibility(decorView2.getSystemUiVisibility() & -8193);
        }
    }
}
