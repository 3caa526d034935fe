/*
 * Holds the state of one bridge stream. The identity fields (scope, stream id, capabilities,
 * launch mode, params) are fixed at construction. The connection, sequencing and status fields
 * change while the stream runs and are shared between threads. The grant can be replaced later
 * under grantLock, and queued outbound messages wait in a bounded queue. terminal and
 * writerStopped are atomic flags, so only one thread can win the switch from false to true.
 */
package unnamed;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * State of one bridge stream; volatile fields are read across threads without taking grantLock or
 * outboundLock.
 */
public final class BridgeSession {
    public final ExecutionIntent scope;
    public final String streamId;
    public final Capabilities capabilities;
    public final String launchMode;
    /**
     * Volatile because it can be replaced after construction. grantReplayGuard keeps the call id
     * of the grant passed to the constructor.
     */
    public volatile LocalInvocationGrant grant;
    public final JSONObject params;
    public final Object grantLock = new Object();
    public final ReplayGuard grantReplayGuard;
    public final Object outboundLock = new Object();
    public final AtomicBoolean terminal = new AtomicBoolean(false);
    public volatile Socket clientSocket;
    public volatile ServerSocket serverSocket;
    public volatile Thread writerThread;
    public volatile long nextOutboundSeq;
    public volatile long nextInboundSeq;
    /**
     * Starts as "starting"; later values are plain strings set by other code.
     */
    public volatile String state = "starting";
    public volatile String phoneCleanupState = "not_requested";
    public final ArrayBlockingQueue outbound;
    public final ConcurrentHashMap pendingCalls;
    public volatile String closeRequest;
    public volatile boolean stopRequested;
    public volatile boolean connected;
    public final AtomicBoolean writerStopped = new AtomicBoolean(false);

    public BridgeSession(ExecutionIntent scope, String streamId, Capabilities capabilities, String launchMode, LocalInvocationGrant grant, JSONObject params) {
        this.scope = scope;
        this.streamId = streamId;
        this.capabilities = capabilities;
        this.launchMode = launchMode;
        this.grant = grant;
        this.params = params;
        // The replay guard gets the grant's call id, or null when no grant is given.
        grantReplayGuard = new ReplayGuard(grant != null ? grant.callId : null);
        // Capacity of eight: once eight messages are waiting, put blocks and offer returns false.
        outbound = new ArrayBlockingQueue<>(8);
        pendingCalls = new ConcurrentHashMap<>();
        // Outbound and inbound sequence numbering both start at 1.
        nextOutboundSeq = 1;
        nextInboundSeq = 1;
    }
}
