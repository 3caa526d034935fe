package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Base of the per-API insets implementations; the type masks are compat masks.
 */
public abstract class WindowInsetsImplBase {
    public final WindowInsets platformInsets;

    public WindowInsetsImplBase(InsetsHolder holder, WindowInsets platformInsets) {
        this.platformInsets = platformInsets;
    }

    public abstract Insets2 getInsets(int type);

    public abstract Insets2 getInsetsIgnoringVisibility(int type);

    public abstract void applyToView(View view);

    public abstract boolean isVisible(int type);
}
