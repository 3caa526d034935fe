/*
 * Describes an output surface with an id, size, resize and release; scheduleFrame does nothing
 * unless overridden.
 */
package unnamed;

import android.view.Surface;

public interface RenderSurface {
    int getHeight();

    long getId();

    Surface getSurface();

    int getWidth();

    void release();

    void resize(int width, int height);

    default void scheduleFrame() {
    }
}
