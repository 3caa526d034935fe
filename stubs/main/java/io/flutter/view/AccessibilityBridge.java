// Stand-in for Flutter's io.flutter.view.AccessibilityBridge; without the engine's semantics tree no hover is handled.
package io.flutter.view;

import android.view.MotionEvent;

public class AccessibilityBridge {
    public boolean onAccessibilityHoverEvent(MotionEvent event, boolean ignorePlatformViews) {
        return false;
    }
}
