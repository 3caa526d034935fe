package unnamed;

import android.util.Log;

/**
 * Runs one of several posted actions chosen by kind. Kind 2 (target a SystemUiVisibilityListener,
 * argument the new visibility) works out whether the system overlays are visible, that is
 * SYSTEM_UI_FLAG_FULLSCREEN (4) is clear; the engine's platform channel, which would tell the Dart
 * side, is not part of this app, so it is logged.
 */
public final class ImagePickerTask implements Runnable {
    public final Object target;
    public final int argument;
    public final int kind;

    public ImagePickerTask(Object target, int argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                Log.d("PlatformPlugin", "SystemChrome.systemUIChange overlaysVisible=" + ((this.argument & 4) == 0));
                return;
        }
    }
}
