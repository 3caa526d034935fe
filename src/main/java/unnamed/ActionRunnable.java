package unnamed;

/**
 * Runs one delayed action chosen by kind; 10 forgets a session's Termux result listener.
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 10: {
                BridgeSession session = (BridgeSession) target;
                PendingTasks.byStreamId.remove(session.scope.streamId);
                return;
            }
            default:
                return;
        }
    }
}
