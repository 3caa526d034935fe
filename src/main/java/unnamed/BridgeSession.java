package unnamed;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * State of one bridge stream; volatile fields are read across threads without taking lock or
 * resultLock.
 */
public final class BridgeSession {
    public final ExecutionIntent scope;
    public final String streamId;
    public final Capabilities pipe;
    public final String digest;
    public volatile LocalInvocationGrant config;
    public final JSONObject params;
    public final Object lock = new Object();
    public final DeviceOwner sink;
    public final Object resultLock = new Object();
    public final AtomicBoolean started = new AtomicBoolean(false);
    public volatile Socket clientSocket;
    public volatile ServerSocket serverSocket;
    public volatile Thread workerThread;
    public volatile long sequence;
    public volatile long attempt;
    public volatile String state = "starting";
    public volatile String cancelState = "not_requested";
    public final ArrayBlockingQueue queue;
    public final ConcurrentHashMap waiters;
    public volatile String errorReason;
    public volatile boolean stopRequested;
    public volatile boolean finished;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public BridgeSession(ExecutionIntent scope, String streamId, Capabilities pipe, String digest, LocalInvocationGrant config, JSONObject params) {
        this.scope = scope;
        this.streamId = streamId;
        this.pipe = pipe;
        this.digest = digest;
        this.config = config;
        this.params = params;
        // The sink gets the grant's call id, or null when no grant is given.
        sink = new DeviceOwner(config != null ? config.callId : null);
        // Holds at most 8 items; further inserts block or fail depending on the queue method used.
        queue = new ArrayBlockingQueue<>(8);
        waiters = new ConcurrentHashMap<>();
        // Sequence and attempt numbering both start at 1.
        sequence = 1;
        attempt = 1;
    }
}
