/*
 * Controls the activity's system bars. The constructor registers a PlatformMessageHandler as the
 * host's listener. applyAppearance styles the status and navigation bars through a helper chosen
 * by API level plus direct Window calls, and stores the appearance. refresh sets the UI visibility
 * flags, either cleared for immersive mode or the stored visibility value, then reapplies the
 * stored appearance.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.Window;

public final class SystemBarsController {
    public final Activity activity;
    public BarAppearance appearance;
    public final FlutterActivity features;
    public boolean immersive = false;
    public final DeviceOwner host;
    public int visibility;

    public SystemBarsController(FlutterActivity activity, DeviceOwner host, FlutterActivity features) {
        // The handler, built with code 16 and this controller, becomes host.listener before any
        // other field is set.
        PlatformMessageHandler win = new PlatformMessageHandler(16, this);
        this.activity = activity;
        this.host = host;
        host.listener = win;
        this.features = features;
        // SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        this.visibility = 1280;
    }

    public final void applyAppearance(BarAppearance appearance) {
        Window window = this.activity.getWindow();
        window.getDecorView();
        int i = Build.VERSION.SDK_INT;
        // Picks the bar helper by API level: 35 and up, 30 to 34, 26 to 29, or older.
        ParcelWriter parcelWriter = i >= 35 ? new SystemBarsControllerApi35(window) : i >= 30 ? new SystemBarsControllerApi30(window) : i >= 26 ? new SystemBarsControllerApi26(window) : new StatusBarHelper(window);
        if (i < 30) {
            // draw system bar backgrounds, drop translucent status and navigation flags
            window.addFlags(Integer.MIN_VALUE);
            window.clearFlags(201326592);
        }
        int i2 = 1;
        // A style of 0 leaves the status bar icons unchanged. Otherwise ordinal 0 sets
        // dark-background mode (light false), ordinal 1 sets light mode, and any other ordinal
        // does nothing.
        if (appearance.statusBarStyle != 0) {
            int appearance2 = appearance.statusBarStyle;
            int i3 = AppearanceMode.ordinalOf(appearance2);
            if (i3 != 0) {
                if (i3 == i2) {
                    parcelWriter.setLightStatusBar(true);
                }
            } else {
                parcelWriter.setLightStatusBar(false);
            }
        }
        // The colour is set only below API 35. Contrast enforcement below needs API 29.
        if (appearance.statusBarColor != null && i < 35) {
            window.setStatusBarColor(appearance.statusBarColor.intValue());
        }
        Boolean bool = appearance.statusBarContrastEnforced;
        if (bool != null && i >= 29) {
            window.setStatusBarContrastEnforced(bool.booleanValue());
        }
        // Navigation bar style and colour are handled only from API 26, with the colour also
        // limited to levels below 35. The ordinals map as they do for the status bar.
        if (i >= 26) {
            if (appearance.navigationBarStyle != 0) {
                int appearance3 = appearance.navigationBarStyle;
                int i4 = AppearanceMode.ordinalOf(appearance3);
                if (i4 != 0) {
                    if (i4 == i2) {
                        parcelWriter.setLightNavigationBar(true);
                    }
                } else {
                    parcelWriter.setLightNavigationBar(false);
                }
            }
            if (appearance.navigationBarColor != null && i < 35) {
                window.setNavigationBarColor(appearance.navigationBarColor.intValue());
            }
        }
        // The divider colour is applied only from API 28 up to 34.
        if (appearance.navigationBarDividerColor != null && i >= 28 && i < 35) {
            window.setNavigationBarDividerColor(appearance.navigationBarDividerColor.intValue());
        }
        Boolean bool2 = appearance.navigationBarContrastEnforced;
        if (bool2 != null && i >= 29) {
            window.setNavigationBarContrastEnforced(bool2.booleanValue());
        }
        // Stored so that refresh can apply it again.
        this.appearance = appearance;
    }

    public final void refresh() {
        if (this.immersive) {
            // Immersive mode clears every visibility flag and forces light status bar mode off
            // before the stored appearance is reapplied.
            this.activity.getWindow().getDecorView().setSystemUiVisibility(0);
            PlatformUtils.setLightStatusBar(this.activity.getWindow(), false);
        } else {
            this.activity.getWindow().getDecorView().setSystemUiVisibility(this.visibility);
        }
        BarAppearance barAppearance = this.appearance;
        // Before the first applyAppearance call there is nothing stored, so only the visibility
        // flags change.
        if (barAppearance != null) {
            applyAppearance(barAppearance);
        }
    }
}
