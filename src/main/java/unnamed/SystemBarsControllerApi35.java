package unnamed;

import android.view.Window;

/**
 * API 35 sets the appearance bits as API 30 does.
 */
public final class SystemBarsControllerApi35 extends SystemBarsControllerApi30 {
    public SystemBarsControllerApi35(Window window) {
        super(window);
    }
}
