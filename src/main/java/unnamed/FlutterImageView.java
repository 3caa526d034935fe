package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The view a platform view is drawn into (width, height and the kind of surface).
 */
public class FlutterImageView extends View {
    public FlutterImageView(Context context, int width, int height, int surfaceKind) {
        super(context);
    }
}
