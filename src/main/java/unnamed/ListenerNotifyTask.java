package unnamed;

/**
 * Hands the holder's current listener to the notifier. A cleared listener, or a notifier that
 * throws, is reported through onNotifyListenerFailed; the exception is rethrown.
 */
public final class ListenerNotifyTask implements Runnable {
    public final ListenerHolder holder;
    public final ListenerNotifier notifier;

    public ListenerNotifyTask(ListenerHolder holder, ListenerNotifier notifier) {
        this.holder = holder;
        this.notifier = notifier;
    }

    @Override
    public final void run() {
        Object listener = this.holder.listener;
        if (listener == null) {
            this.notifier.onNotifyListenerFailed();
            return;
        }
        try {
            this.notifier.notifyListener(listener);
        } catch (RuntimeException e) {
            this.notifier.onNotifyListenerFailed();
            throw e;
        }
    }
}
