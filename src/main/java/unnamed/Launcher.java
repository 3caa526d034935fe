/*
 * Launch contract: start takes a context, executor and payload; onComplete receives a payload.
 */
package unnamed;

import android.content.Context;

public interface Launcher {
    void onComplete(LaunchPayload body);
    void start(Context context, DirectExecutor executor, LaunchPayload body);
}
