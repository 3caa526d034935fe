package unnamed;

/**
 * Kind 1 hands the connection info to the waiter of the ToolResult's key.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                ((ToolResult) this.target).completeWaiter((ConnectionInfo) this.argument);
                return;
        }
    }
}
