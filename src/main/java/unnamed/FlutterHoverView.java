package unnamed;

import android.content.Context;
import android.view.MotionEvent;

public final class FlutterHoverView extends FlutterImageView {
    public HoverAccessibilityDelegate hoverDispatcher;

    public FlutterHoverView(Context context, int i, int i2, int i3) {
        super(context, i, i2, i3);
    }

    @Override // android.view.View
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        io.flutter.view.AccessibilityBridge bridge;
        HoverAccessibilityDelegate delegate = this.hoverDispatcher;
        if (delegate != null && ((bridge = delegate.accessibilityBridge) == null ? false : bridge.onAccessibilityHoverEvent(motionEvent, true))) {
            return true;
        }
        return super.onHoverEvent(motionEvent);
    }
}
