package unnamed;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One phone call of a bridge session, from its request to its delivered result.
 */
public final class PendingCall {
    public final ToolCall call;
    public final PhoneTaskScope taskScope;
    public final RunState runState = new RunState();
    public final AtomicBoolean delivered = new AtomicBoolean(false);
    // Guarded by runState.
    private boolean accepted;

    public PendingCall(ToolCall call, PhoneTaskScope taskScope) {
        this.call = call;
        this.taskScope = taskScope;
    }

    /**
     * Records the cancel once; a call already running on the host is cancelled there too.
     */
    public final void cancel(ThreadPoolExecutor cancelExecutor) {
        boolean running;
        synchronized (runState) {
            if (runState.cancelRequested) {
                return;
            }
            runState.cancelRequested = true;
            accepted = !delivered.get();
            running = runState.started && !runState.finished;
        }
        if (!running) {
            return;
        }
        try {
            cancelExecutor.execute(() -> {
                try {
                    PhoneControl.instance.invoke("cancel", new JSONObject().put("taskId", taskScope.taskId).put("callId", call.callId), call.callId, null, null, true);
                } catch (Exception ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * True when the cancel was recorded before the result was delivered.
     */
    public final boolean cancelAccepted() {
        synchronized (runState) {
            return accepted;
        }
    }
}
