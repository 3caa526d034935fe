package unnamed;

import io.flutter.view.AccessibilityBridge;

/**
 * Gives a platform view's hover events to the Flutter accessibility bridge.
 */
public final class HoverAccessibilityDelegate {
    public AccessibilityBridge accessibilityBridge;
}
