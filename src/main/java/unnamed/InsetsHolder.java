/*
 * Wraps platform WindowInsets in a WindowInsetsCompatImpl, which also receives this holder, and
 * exposes that wrapper as impl.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window insets with compat type masks.
 */
public final class InsetsHolder {
    public final WindowInsetsImplBase impl;

    private InsetsHolder(WindowInsets insets) {
        this.impl = new WindowInsetsCompatImpl(this, insets);
    }

    public static InsetsHolder of(View view, WindowInsets insets) {
        return new InsetsHolder(insets);
    }
}
