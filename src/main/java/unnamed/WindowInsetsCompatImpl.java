/*
 * Wraps platform WindowInsets, converting this library's inset type masks to platform types before
 * each query. Results come back wrapped as Insets2.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class WindowInsetsCompatImpl extends WindowInsetsImplBase {
    /**
     * Shared holder built from a null first argument and the platform's consumed insets.
     */
    public static final InsetsHolder CONSUMED_INSETS = InsetsHolder.of(null, WindowInsets.CONSUMED);

    public WindowInsetsCompatImpl(InsetsHolder holder, WindowInsets windowInsets) {
        super(holder, windowInsets);
    }

    @Override // unnamed.WindowInsetsImplBase
    public Insets2 getInsets(int type) {
        return Insets2.of(this.platformInsets.getInsets(InsetsTypes.toPlatformType(type)));
    }

    @Override // unnamed.WindowInsetsImplBase
    public Insets2 getInsetsIgnoringVisibility(int type) {
        return Insets2.of(this.platformInsets.getInsetsIgnoringVisibility(InsetsTypes.toPlatformType(type)));
    }

    /**
     * Applying to a view does nothing in this implementation.
     */
    @Override // unnamed.WindowInsetsImplBase
    public void applyToView(View view) {
    }

    @Override // unnamed.WindowInsetsImplBase
    public boolean isVisible(int type) {
        return this.platformInsets.isVisible(InsetsTypes.toPlatformType(type));
    }
}
