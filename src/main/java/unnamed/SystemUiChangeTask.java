package unnamed;

import android.util.Log;
import android.view.View;

/**
 * Runs one of several posted actions chosen by kind. Kind 2 (target a SystemUiVisibilityListener,
 * argument the new visibility) works out whether the system overlays are visible, that is
 * SYSTEM_UI_FLAG_FULLSCREEN is clear; the engine's platform channel, which would tell the Dart
 * side, is not part of this app, so it is logged.
 */
public final class SystemUiChangeTask implements Runnable {
    public final Object target;
    public final int argument;
    public final int kind;

    public SystemUiChangeTask(Object target, int argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                Log.d("PlatformPlugin", "SystemChrome.systemUIChange overlaysVisible=" + ((this.argument & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0));
                return;
        }
    }
}
