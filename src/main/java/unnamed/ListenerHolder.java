/*
 * Holds a listener, a key that identifies it, and an executor that runs notifications on a given
 * Looper. post wraps each notifier in a task bound to this holder.
 */
package unnamed;

import android.os.Looper;

public class ListenerHolder {
    public static final Object UNSET = new Object();
    public final Object executor;
    public volatile Object listenerKey;
    public volatile Object listener;

    public void post(ListenerNotifier notifier) {
        ((LooperExecutor) this.executor).execute(new ListenerNotifyTask(this, notifier));
    }

    public ListenerHolder(Looper looper, Object obj, String str) {
        this.executor = new LooperExecutor(looper);
        PlatformUtils.checkNotNullWithMessage(obj, "Listener must not be null");
        this.listener = obj;
        PlatformUtils.checkNotEmpty(str);
        // The key combines the listener with a non-empty string label, and both are validated
        // above.
        this.listenerKey = new ListenerKey(obj, str);
    }

    public ListenerHolder() {
        this.executor = new Object();
        new LinkedNodeMap();
        // The no-arg form stores the shared UNSET sentinel in both listener and key, and uses a
        // plain Object as the executor.
        this.listener = this.listenerKey = UNSET;
    }
}
