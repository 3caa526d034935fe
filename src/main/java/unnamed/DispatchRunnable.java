/*
 * Packs one deferred action into a Runnable: kind picks a branch of run, and target and argument
 * carry that branch's receiver and input, cast to the types the branch expects. Most branches hand
 * a result or error to a callback, update an operation tracker, or pass an event map to a bridge's
 * event sink. Kind 7 runs runBridge. It opens a loopback server socket, starts a service with a
 * random token, and checks that the connecting client sends the token back. It then sends a start
 * frame and reads frames until the session ends, and its finally block closes the session and
 * records an unknown end when no result was reported.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the case in run; each value from 0 to 10 has its own case.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Always builds a kind 1 action; the tracker goes into argument and the operation into target.
     */
    public DispatchRunnable(OperationTracker argument, TrackedOperation target) {
        this.kind = 1;
        this.argument = argument;
        this.target = target;
    }

    /**
     * Runs one bridge session on the calling thread, from the pre-start cancel check through the
     * token handshake to frame reading. closeRequest, stopRequested and connected are set under
     * session.outboundLock.
     */
    private final void runBridge() {
        LocalToolsBridge bridge = (LocalToolsBridge) this.target;
        BridgeSession session = (BridgeSession) this.argument;
        try {
            String cancelled;
            // While stopRequested is false, a closeRequest means a cancel or close came in before
            // the service was started. It is then reported as a known failure.
            synchronized (session.outboundLock) {
                cancelled = session.closeRequest;
                if (session.stopRequested) cancelled = null;
            }
            if (cancelled != null) {
                bridge.failSession(session, cancelled.equals("cancel") ? "CANCELLED_BEFORE_START" : "CLOSED_BEFORE_START");
                return;
            }
            LocalToolsAssets assets = LocalToolAssets.loadBridge(bridge.activity);
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            session.serverSocket = server;
            // accept waits at most 15 seconds. stopRequested is already true by then, so a timeout
            // is reported with resultKnown false.
            server.setSoTimeout(15_000);
            // The 32 random bytes become a 64-character lowercase hex token, for example byte 0x0a
            // gives "0a". The service receives it in the intent and must send it back as its first
            // line.
            byte[] nonce = new byte[32];
            new SecureRandom().nextBytes(nonce);
            StringBuilder hex = new StringBuilder();
            for (byte b : nonce) hex.append(String.format("%02x", b));
            String token = hex.toString();
            Intent command = PlatformUtils.buildRunCommandIntent(assets.bootstrapSource, server.getLocalPort(), token, session.scope, PlatformUtils.buildResultPendingIntent(bridge.activity, session.scope));
            // Checked a second time because loading assets and building the intent take time, and
            // a cancel or close may have come in meanwhile.
            synchronized (session.outboundLock) {
                cancelled = session.closeRequest;
                if (session.stopRequested) cancelled = null;
            }
            if (cancelled != null) {
                bridge.failSession(session, cancelled.equals("cancel") ? "CANCELLED_BEFORE_START" : "CLOSED_BEFORE_START");
                return;
            }
            // From here on the service may have been started.
            synchronized (session.outboundLock) { session.stopRequested = true; }
            bridge.activity.startService(command);
            Socket client = server.accept();
            session.clientSocket = client;
            // A peer whose address is not loopback is rejected before any byte is read from it.
            if (!client.getInetAddress().isLoopbackAddress()) throw new DetailedIOException("NON_LOOPBACK_PEER");
            // The 8-second limit only bounds the bootstrap exchange; it is reset to 0, meaning no
            // limit, once the token matches, so later frame reads can wait indefinitely.
            client.setSoTimeout(8_000);
            BufferedInputStream input = new BufferedInputStream(client.getInputStream());
            BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream());
            byte[] received = LocalToolsBridge.readBootstrapLine(input);
            byte[] expected = (token + "\n").getBytes(Encodings.UTF_8);
            // expected includes the trailing newline, so received must equal the token plus
            // newline byte for byte; MessageDigest.isEqual does the comparison.
            if (!MessageDigest.isEqual(received, expected)) throw new DetailedIOException("BOOTSTRAP_AUTH_FAILED");
            output.write("OK\n".getBytes(Encodings.UTF_8));
            output.flush();
            client.setSoTimeout(0);
            Arrays.fill(nonce, (byte) 0);
            // The writer is started on output before the first frame is queued. A null return from
            // enqueueFrame is reported as OUTBOUND_BACKPRESSURE.
            bridge.startWriter(session, output);
            OutboundFrame start = LocalToolsBridge.enqueueFrame(session, "start", assets.buildLaunchConfig(session.streamId, session.capabilities, session.launchMode, session.params), true);
            if (start == null) throw new DetailedIOException("OUTBOUND_BACKPRESSURE");
            try {
                start.written.get(8_000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Whether the start frame was written is not known.
                throw new DetailedIOException("OUTBOUND_WRITE_UNKNOWN");
            }
            final String close;
            // connected marks the handoff from connecting to connected. A cancel or close that came
            // in while connecting is taken and cleared here, and the state becomes cancelling or
            // closing instead of connected.
            synchronized (session.outboundLock) {
                session.connected = true;
                close = session.closeRequest;
                session.closeRequest = null;
                session.state = close != null && close.equals("cancel") ? "cancelling" : close != null && close.equals("close") ? "closing" : "connected";
            }
            // The state is persisted and a connected event posted even when a cancel or close is
            // pending, so the connected event comes before the terminal frame is sent.
            BridgeSessionStore.transitionStateWithDefaults(bridge.activity, session.scope, session.state, false, 48);
            bridge.postEvent(session, Collections.singletonMap("event", "connected"));
            if (close != null) {
                // The pending request word, "cancel" or "close", is sent as the frame type with an
                // empty body.
                OutboundFrame terminal = LocalToolsBridge.enqueueFrame(session, close, new byte[0], true);
                if (terminal == null) throw new DetailedIOException("OUTBOUND_BACKPRESSURE");
                // Unlike the start frame, a timeout or failure here goes straight to the catch
                // with its own exception rather than OUTBOUND_WRITE_UNKNOWN.
                terminal.written.get(8_000, TimeUnit.MILLISECONDS);
                session.state = close.equals("cancel") ? "cancelling" : "closing";
                BridgeSessionStore.transitionStateWithDefaults(bridge.activity, session.scope, session.state, false, 48);
            }
            // readFrames consumes the input for the rest of the session; when it returns or
            // throws, the finally block runs.
            bridge.readFrames(session, input);
        } catch (Exception e) {
            // Only failures before session.terminal is set are reported here.
            if (!session.terminal.get()) {
                // Before startService, nothing has run, so failSession records a known failure
                // with the detailed code or BRIDGE_FAILED_BEFORE_START. After it, the service may
                // be running, so the state becomes failed_unknown and an error event with
                // resultKnown false is posted.
                if (!session.stopRequested) {
                    String detailed = e instanceof DetailedIOException detailedException ? detailedException.code : null;
                    bridge.failSession(session, detailed != null ? detailed : "BRIDGE_FAILED_BEFORE_START");
                } else {
                    session.state = "failed_unknown";
                    BridgeSessionStore.transitionStateWithDefaults(bridge.activity, session.scope, "bridge_error_unknown", false, 48);
                    String detailed = e instanceof DetailedIOException detailedException ? detailedException.code : null;
                    bridge.postEvent(session, MapUtils.mapOf(new Pair("event", "error"), new Pair("errorCode", detailed != null ? detailed : "BRIDGE_FAILED"), new Pair("resultKnown", Boolean.FALSE)));
                }
            }
        } finally {
            // closeSession runs before the server socket is closed. An IOException from close is
            // rethrown unchecked and ends this block before the steps below.
            bridge.closeSession(session);
            ServerSocket server = session.serverSocket;
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
            // Once the service may have been started, the entry is removed later.
            if (session.stopRequested && !session.terminal.get()) bridge.mainHandler.postDelayed(new ActionRunnable(10, session), 60_000);
            else PendingTasks.byStreamId.remove(session.scope.streamId);
            // A session whose result was never reported and did not fail in a known way ends as unknown.
            // EXIT_FRAME_MISSING is posted unless failed_unknown already posted an error.
            if (!session.terminal.get() && !Checks.areEqual(session.state, "failed_known")) {
                // replay is true when the catch already posted an error. For example, an accept
                // timeout after startService ends as unknown with one error event, not a second
                // EXIT_FRAME_MISSING.
                boolean replay = Checks.areEqual(session.state, "failed_unknown");
                session.state = "unknown";
                BridgeSessionStore.transitionStateWithDefaults(bridge.activity, session.scope, "unknown", false, 48);
                if (!replay) bridge.postEvent(session, MapUtils.mapOf(new Pair("event", "error"), new Pair("errorCode", "EXIT_FRAME_MISSING"), new Pair("resultKnown", Boolean.FALSE)));
            }
        }
    }

    @Override
    public final void run() {
        // Each case casts target and argument to the types its creator stored, so a kind paired
        // with the wrong objects fails with ClassCastException.
        switch (this.kind) {
            case 0: {
                TrackedOperation adapter = (TrackedOperation) this.target;
                OperationState event = (OperationState) this.argument;
                // The action runs before the event becomes the adapter's current state, and
                // onChange is called after, so the callback sees the new state.
                event.action.run();
                adapter.current = event;
                adapter.onChange.run();
                return;
            } /* end case 0 */
            case 1: {
                OperationTracker controller = (OperationTracker) this.argument;
                TrackedOperation added = (TrackedOperation) this.target;
                // The tracker's sets and byKey map are changed only while holding the tracker's
                // monitor.
                synchronized (controller) {
                    // The snapshot is taken before added is inserted, so added is refreshed by the
                    // call below and, if it was not already running, only once.
                    HashSet<TrackedOperation> snapshot = new HashSet<>((HashSet<TrackedOperation>) controller.running);
                    ((HashSet<TrackedOperation>) controller.pending).remove(added);
                    ((HashSet<TrackedOperation>) controller.running).add(added);
                    OperationState current = added.current;
                    OwnerRef owner;
                    // The current state's key is dropped from byKey when there is no current
                    // state, no owner, or the owner's source is inactive; a null key is skipped.
                    if (current == null || (owner = current.owner) == null || !((StateSource) owner.source).isActive()) {
                        OperationState state = added.current;
                        if ((state != null ? state.key() : null) != null) {
                            HashMap byKey = controller.byKey;
                            OperationState latest = added.current;
                            byKey.remove(latest != null ? latest.key() : null);
                        }
                    }
                    controller.refresh(added);
                    for (TrackedOperation operation : snapshot) {
                        controller.refresh(operation);
                    }
                }
                return;
            } /* end case 1 */
            case 2: {
                SaveResultHandler handler = (SaveResultHandler) this.target;
                Uri uri = (Uri) this.argument;
                handler.onSaved(uri.getPath());
                return;
            } /* end case 2 */
            case 3: {
                SaveResultHandler handler = (SaveResultHandler) this.target;
                IOException error = (IOException) this.argument;
                handler.onError("Error while saving file", error.getMessage());
                return;
            } /* end case 3 */
            case 4: {
                PickerResultHandler picker = (PickerResultHandler) this.target;
                Object result = this.argument;
                picker.result.success(result);
                return;
            } /* end case 4 */
            case 5: {
                PickerResultHandler picker = (PickerResultHandler) this.target;
                Object result = this.argument;
                // Unlike case 4, an OutOfMemoryError while delivering the result is reported as an
                // out_of_memory error on the same result.
                try {
                    picker.result.success(result);
                } catch (OutOfMemoryError e) {
                    picker.result.error("out_of_memory", "Selected files are too large to load into memory.", null);
                }
                return;
            } /* end case 5 */
            case 6: {
                PhoneControl controller = (PhoneControl) this.target;
                final TaskBinding binding = (TaskBinding) this.argument;
                synchronized (controller.lock) {
                    // Returns without pausing when the controller no longer matches the binding's
                    // task. Only this check holds the lock; the invoke call does not.
                    if (!controller.matchesTask(binding)) return;
                }
                // Any exception from the pause call is swallowed, so nothing is reported back from
                // this case.
                try { controller.invoke("pause", PhoneControl.taskArgs(binding.taskId, binding.payload), null, binding, null, true); } catch (Exception ignored) {}
                return;
            } /* end case 6 */
            case 7: {
                runBridge();
                return;
            } /* end case 7 */
            case 8: {
                MethodResult result = (MethodResult) this.target;
                Object data = this.argument;
                result.success(data);
                return;
            } /* end case 8 */
            case 9: {
                MethodResult result = (MethodResult) this.target;
                PhoneException error = (PhoneException) this.argument;
                String code = error.code;
                String message = error.getMessage();
                // A null message is replaced by a fixed text, and the exception's resultKnown flag
                // goes into the details map.
                if (message == null) {
                    message = "Phone control did not complete.";
                }
                Map details = Collections.singletonMap("resultKnown", error.resultKnown);
                result.error(code, message, details);
                return;
            } /* end case 9 */
            case 10: {
                MethodResult result = (MethodResult) this.target;
                DetailedIOException error = (DetailedIOException) this.argument;
                // Only the code comes from the exception; the message is fixed and details are
                // null.
                result.error(error.code, "\u672c\u673a\u63a7\u5236\u8bf7\u6c42\u672a\u5b8c\u6210\u3002", null);
                return;
            } /* end case 10 */
            default: {
                // Every kind outside 0 to 10 lands here and treats argument as an event map for
                // the bridge's sink.
                LocalToolsBridge bridge = (LocalToolsBridge) this.target;
                Map event = (Map) this.argument;
                EventSink sink = bridge.eventSink;
                // With no event sink set, the event is dropped.
                if (sink != null) {
                    sink.send((Serializable) event);
                }
                return;
            }
        }
    }

    /**
     * The caller must pair kind with a target and argument of the types that case casts to.
     */
    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the checked exception is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
