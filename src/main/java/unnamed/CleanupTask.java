/*
 * Runs one background job for the local tools bridge, chosen by kind. Kind 3 runs a phone command
 * and posts its result or mapped error to the main handler. Kind 4 is a session's writer loop,
 * which sends queued frames as lines and fails them all when it stops. Kind 5 runs one pending
 * tool call after cancel, expiry and scope checks. Other kinds end a phone task and record whether
 * cleanup was confirmed. The types of the three object fields depend on kind.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.net.Socket;

/**
 * Runs one of several background jobs chosen by kind: 3 runs a phone command and posts its reply,
 * 4 writes the outbound frames of a session, 5 runs a phone tool call, 6 ends a phone task.
 */
public final class CleanupTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public CleanupTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                Callable command = (Callable) this.first;
                LocalToolsBridge bridge = (LocalToolsBridge) this.second;
                MethodResult result = (MethodResult) this.third;
                DispatchRunnable reply;
                try {
                    // The command runs on this thread, and its value goes back as reply 8; a throw
                    // is turned into reply 9 or 10 below.
                    reply = new DispatchRunnable(8, result, command.call());
                } catch (Throwable thrown) {
                    // Request errors keep their code; anything else is an unknown phone failure.
                    reply = thrown instanceof PhoneException ? new DispatchRunnable(9, result, thrown)
                            : thrown instanceof DetailedIOException ? new DispatchRunnable(10, result, thrown)
                            : new DispatchRunnable(9, result, new PhoneException("PHONE_CONTROL_FAILED", null, false));
                }
                bridge.mainHandler.post(reply);
                return;
            }
            case 4: {
                BridgeSession session = (BridgeSession) this.first;
                BufferedOutputStream output = (BufferedOutputStream) this.second;
                OutboundFrame frame = null;
                try {
                    // take blocks while the queue is empty, so the loop ends through the stop flag
                    // seen between frames or through an exception from take or write.
                    while (!session.writerStopped.get()) {
                        frame = (OutboundFrame) session.outbound.take();
                        // Each frame becomes one JSON line built from the session scope, sequence,
                        // kind and payload, ended with a newline and written as UTF-8.
                        String line = FrameProtocol.encodeFrame(session.scope, frame.seq, frame.kind, frame.payload).toString() + "\n";
                        output.write(line.getBytes(Encodings.UTF_8));
                        output.flush();
                        frame.written.complete(null);
                        // Clearing frame after its completion keeps the catch below from failing a
                        // frame that was already written.
                        frame = null;
                    }
                } catch (Throwable thrown) {
                    // An interrupt from closeSession or a write failure stops the writer; every
                    // waiting frame fails.
                    session.writerStopped.set(true);
                    if (frame != null) {
                        frame.written.completeExceptionally(thrown);
                    }
                    OutboundFrame queued;
                    while ((queued = (OutboundFrame) session.outbound.poll()) != null) {
                        queued.written.completeExceptionally(thrown);
                    }
                    // Closing the client socket ends the connection once the writer can no longer
                    // send; errors from close are ignored.
                    try {
                        Socket socket = session.clientSocket;
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            case 5: {
                LocalToolsBridge bridge = (LocalToolsBridge) this.first;
                BridgeSession session = (BridgeSession) this.second;
                PendingCall pending = (PendingCall) this.third;
                RunState runState = pending.runState;
                ToolCall call = pending.call;
                try {
                    boolean cancelled;
                    // The cancel check and the started flag are set under one lock. A cancel that
                    // arrives after this point finds the call started, and an earlier cancel stops
                    // the call from running.
                    synchronized (runState) {
                        cancelled = runState.cancelRequested;
                        runState.started = !cancelled;
                    }
                    ToolResult result;
                    if (cancelled) {
                        result = ToolResult.errorResult("PHONE_CALL_CANCELLED", "The phone call was cancelled before it ran.");
                    } else if (call.expiresAtMs <= System.currentTimeMillis()) {
                        result = ToolResult.errorResult("PHONE_INVOCATION_EXPIRED", "The phone call authorization has expired.");
                    } else if (bridge.activeScope != pending.taskScope) {
                        result = ToolResult.errorResult("PHONE_TASK_SCOPE_REQUIRED", "No phone task is active for this call.");
                    } else {
                        try {
                            result = bridge.currentBridge().callTool(call, pending.taskScope, runState);
                        } catch (PhoneException e) {
                            // A PhoneException keeps its code and result-known flag, with a
                            // default message when it has none; other exceptions report a failure
                            // whose result is not known.
                            result = ToolResult.errorResultWithKnown(e.code, e.getMessage() != null ? e.getMessage() : "Phone control did not complete.", e.resultKnown);
                        } catch (Exception e) {
                            result = ToolResult.errorResultWithKnown("PHONE_CONTROL_FAILED", "Phone control did not complete.", false);
                        }
                    }
                    bridge.deliverResult(session, pending, result.toJson());
                } finally {
                    // The run is marked finished and the call removed even if delivery throws;
                    // removing by key and value drops only this entry, not a newer one under the
                    // same id.
                    synchronized (runState) {
                        runState.finished = true;
                    }
                    session.pendingCalls.remove(call.callId, pending);
                }
                return;
            }
            default: {
                LocalToolsBridge bridge = (LocalToolsBridge) this.first;
                PhoneTaskScope scope = (PhoneTaskScope) this.second;
                // The end is confirmed only when the host ends the task; a forced end still
                // leaves the cleanup unknown.
                boolean confirmed = true;
                try {
                    bridge.currentBridge().endTask(scope);
                } catch (Exception e) {
                    confirmed = false;
                    try {
                        bridge.currentBridge().forceEndTask(scope);
                    } catch (Exception ignored) {
                    }
                }
                // The flags change under the state lock; cleanupUnknown is set but not cleared
                // here, so an earlier unknown cleanup stays recorded.
                synchronized (bridge.stateLock) {
                    bridge.pendingCleanup = false;
                    if (!confirmed) {
                        bridge.cleanupUnknown = true;
                    }
                }
                bridge.updateState(scope, confirmed ? "end_requested" : "cleanupUnknown");
                bridge.shutdownCleanupIfIdle();
                return;
            }
        }
    }
}
