/*
 * Copies the four edges of a platform Insets into an immutable value; the constructor is private,
 * so of is the only way to build one.
 */
package unnamed;

import android.graphics.Insets;

public final class Insets2 {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets2 of(Insets insets) {
        return new Insets2(insets.left, insets.top, insets.right, insets.bottom);
    }
}
