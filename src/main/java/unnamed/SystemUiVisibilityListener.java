/*
 * Forwards system UI visibility changes to the view's message queue.
 */
package unnamed;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final SystemBarsController owner;
    public final View view;

    public SystemUiVisibilityListener(SystemBarsController owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Posting defers the work to a later pass of the view's queue instead of running it inside
        // the callback. The task receives this listener, the visibility flags and 2.
        view.post(new SystemUiChangeTask(this, visibility, 2));
    }
}
