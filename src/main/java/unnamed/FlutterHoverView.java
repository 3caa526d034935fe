/*
 * Flutter image view that offers each hover event to the accessibility bridge first. It falls back
 * to normal View hover handling when no delegate or bridge is set, or when the bridge declines the
 * event.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class FlutterHoverView extends FlutterImageView {
    public HoverAccessibilityDelegate hoverDispatcher;

    public FlutterHoverView(Context context, int width, int height, int surfaceKind) {
        super(context, width, height, surfaceKind);
    }

    @Override // android.view.View
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        io.flutter.view.AccessibilityBridge bridge;
        HoverAccessibilityDelegate delegate = this.hoverDispatcher;
        // The delegate's bridge is read into a local once, so the null check and the call use the
        // same reference.
        if (delegate != null && (bridge = delegate.accessibilityBridge) != null && bridge.onAccessibilityHoverEvent(motionEvent, true)) {
            return true;
        }
        return super.onHoverEvent(motionEvent);
    }
}
