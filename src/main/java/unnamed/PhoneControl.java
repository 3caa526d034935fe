package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Adb;
import xyz.ixdato.xixu.phone.host.ControlBinderProvider;

/**
 * Controls this phone through its own wireless debugging: pairs and connects over adb on
 * 127.0.0.1, starts the PrivateHost as the shell user, and drives tasks and tool calls over the
 * binder the host attaches. One instance per process.
 */
public final class PhoneControl {
    public static volatile PhoneControl instance;

    public final Context context;
    public final ControlStateStore stateStore;
    public final ScheduledExecutorService executor;
    public final Object lock = new Object();
    public volatile boolean connected;
    public volatile boolean verified;
    public volatile String componentVersion = "";
    public volatile String status;
    public volatile String lastError = "";
    private final SharedPreferences prefs;
    private volatile boolean paired;
    private volatile Adb adb;
    // Guarded by lock: the task this app holds on the host, and the host's last answer.
    private TaskBinding binding;
    private JSONObject host = new JSONObject();

    public PhoneControl(Context appContext) {
        this.context = appContext;
        this.prefs = appContext.getSharedPreferences("phone_control", Context.MODE_PRIVATE);
        this.paired = prefs.getBoolean("paired", false);
        this.status = paired ? "paired" : "unpaired";
        this.stateStore = new ControlStateStore((NsdManager) appContext.getSystemService(Context.NSD_SERVICE));
        // Its own thread: connect() runs on the bridge's command thread and waits for work done here.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "xixu-phone-control");
            thread.setDaemon(true);
            return thread;
        });
        // A host that attached before this instance existed is verified now.
        if (ControlBinderProvider.attachedBinder != null) {
            executor.execute(new ControlRunnable(7, this));
        }
    }

    public static JSONObject taskArgs(String taskId, String taskToken) {
        return json("taskId", taskId, "taskToken", taskToken);
    }

    // put fails only on a null key or a non-finite number, which these callers never pass.
    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            Guards.throwIllegalStatePlain("PHONE_REQUEST_JSON_FAILED");
            return null;
        }
    }

    public final PhoneHostStatus buildStatus() {
        PhoneHostStatus status = new PhoneHostStatus();
        JSONObject host;
        synchronized (lock) {
            host = this.host;
        }
        status.wirelessSupported = Build.VERSION.SDK_INT >= 30;
        status.paired = paired;
        status.connected = connected && verified;
        synchronized (stateStore) {
            status.setupDiscoveryActive = !stateStore.listeners.isEmpty();
        }
        status.pairingPort = stateStore.pairingPort.get();
        status.connectPort = stateStore.connectPort.get();
        status.componentVersion = componentVersion;
        status.errorCode = lastError;
        // The host's task counts only while the host is connected.
        if (!status.connected) {
            host = new JSONObject();
        }
        status.taskId = host.optString("taskId");
        status.taskGeneration = host.optLong("taskGeneration");
        status.accountEpoch = host.optLong("accountEpoch");
        status.accountScopeId = host.optString("accountScopeId");
        status.taskPaused = host.optBoolean("taskPaused");
        status.takeover = host.optBoolean("takeover");
        status.eventGeneration = host.optLong("eventGeneration");
        status.phase = !status.wirelessSupported ? "unsupported" : !status.taskId.isEmpty() ? "task_active" : this.status;
        return status;
    }

    public final PhoneHostStatus pair(int pairingPort, String code) throws PhoneException {
        if (Build.VERSION.SDK_INT < 30) {
            throw new PhoneException("PHONE_WIRELESS_UNSUPPORTED", "Wireless debugging needs Android 11 or later.", true);
        }
        try {
            Adb.pair("127.0.0.1", pairingPort, code);
        } catch (IOException e) {
            throw new PhoneException("PHONE_PAIRING_FAILED", "Pairing with wireless debugging failed; check the code and port.", true);
        }
        paired = true;
        prefs.edit().putBoolean("paired", true).apply();
        if (!connected) {
            status = "paired";
        }
        lastError = "";
        return buildStatus();
    }

    public final PhoneHostStatus connect(int connectPort) throws PhoneException {
        if (connected && verified) {
            return buildStatus();
        }
        if (!paired) {
            throw new PhoneException("PHONE_NOT_PAIRED", "Pair with wireless debugging first.", true);
        }
        status = "connecting";
        lastError = "";
        try {
            Adb connection = Adb.connect(context, "127.0.0.1", connectPort);
            adb = connection;
            // The secret goes on stdin, never on the command line, which other users can read.
            byte[] secret = (new PhoneIdentity(context).getOrCreateControlSecret() + "\n").getBytes(StandardCharsets.US_ASCII);
            connection.exec("CLASSPATH=" + context.getApplicationInfo().sourceDir + " app_process /system/bin xyz.ixdato.xixu.phonecontrol.PrivateHost", secret);
        } catch (IOException e) {
            status = "paired";
            throw new PhoneException("PHONE_CONNECT_FAILED", "Connecting to wireless debugging failed.", true);
        }
        // The host attaches through ControlBinderProvider; ControlRunnable 7 verifies it and wakes us.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        synchronized (lock) {
            long left;
            while (!verified && lastError.isEmpty() && (left = deadline - System.nanoTime()) > 0) {
                try {
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (!connected || !verified) {
            String code = lastError.isEmpty() ? "PHONE_COMPONENT_TIMEOUT" : lastError;
            lastError = code;
            status = "disconnected";
            throw new PhoneException(code, "The phone component did not start.", false);
        }
        return buildStatus();
    }

    public final PhoneHostStatus disconnect() {
        IBinder binder = ControlBinderProvider.attachedBinder;
        if (binder != null) {
            try {
                invoke("exit", new JSONObject(), null, null, null, true);
            } catch (Exception ignored) {
                // The host may be gone already.
            }
        }
        synchronized (ControlBinderProvider.class) {
            if (ControlBinderProvider.attachedBinder == binder) {
                ControlBinderProvider.attachedBinder = null;
            }
        }
        Adb connection = adb;
        adb = null;
        if (connection != null) {
            connection.close();
        }
        synchronized (lock) {
            binding = null;
            host = new JSONObject();
        }
        connected = false;
        verified = false;
        componentVersion = "";
        status = "disconnected";
        lastError = "";
        return buildStatus();
    }

    /**
     * Asks the host to hold the task. The task is bound only when the host's answer shows it; the
     * caller compares the returned status with the scope.
     */
    public final PhoneHostStatus beginTask(PhoneTaskScope scope) throws PhoneException {
        if (!connected || !verified) {
            throw new PhoneException("PHONE_COMPONENT_DISCONNECTED", "The phone component is not connected.", true);
        }
        byte[] token = new byte[32];
        new SecureRandom().nextBytes(token);
        TaskBinding next = new TaskBinding(scope.taskId, String.format("%064x", new BigInteger(1, token)));
        JSONObject reply = invoke("beginTask", json("taskId", scope.taskId, "taskToken", next.payload,
                "generation", scope.generation, "accountEpoch", scope.accountEpoch, "accountScopeId", scope.accountScopeId,
                "apps", new JSONArray(scope.apps), "allApplications", scope.allApplications, "navigationOnly", scope.navigationOnly,
                "allowText", scope.allowText, "allowScreenshots", scope.allowScreenshots, "allowShell", scope.allowShell,
                "taskWideConsent", scope.taskWideConsent, "expiresAtMs", scope.expiresAtMs), null, null, null, true);
        if (scope.taskId.equals(reply.optString("taskId"))) {
            synchronized (lock) {
                binding = next;
            }
            // At expiry the task is paused on the host, if it is still this one.
            executor.schedule(new DispatchRunnable(6, this, next), Math.max(0L, scope.expiresAtMs - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
        return buildStatus();
    }

    /**
     * Ends the task on the host; throws unless the host confirms it holds no task.
     */
    public final void endTask(PhoneTaskScope scope) throws Exception {
        TaskBinding bound;
        synchronized (lock) {
            bound = binding;
            if (bound != null && bound.taskId.equals(scope.taskId)) {
                binding = null;
            }
        }
        String token = bound != null && bound.taskId.equals(scope.taskId) ? bound.payload : "";
        JSONObject reply = invoke("endTask", taskArgs(scope.taskId, token), null, null, null, true);
        if (!reply.optString("taskId").isEmpty()) {
            throw new PhoneException("PHONE_TASK_END_UNCONFIRMED", "The phone host still holds a task.", false);
        }
    }

    /**
     * Ends whatever task the host holds, without its token; if the host does not answer, it is
     * disconnected.
     */
    public final void forceEndTask(PhoneTaskScope scope) throws Exception {
        synchronized (lock) {
            binding = null;
        }
        try {
            invoke("forceEndTask", json("taskId", scope.taskId), null, null, null, true);
        } catch (PhoneException e) {
            disconnect();
            throw e;
        }
    }

    // Called under lock.
    public final boolean matchesTask(TaskBinding binding) {
        return binding == this.binding;
    }

    public final ToolResult callTool(ToolCall call, PhoneTaskScope scope, RunState runState) throws PhoneException {
        TaskBinding bound;
        synchronized (lock) {
            bound = binding;
        }
        if (bound == null || !bound.taskId.equals(scope.taskId)) {
            throw new PhoneException("PHONE_TASK_SCOPE_REQUIRED", "No phone task is bound for this call.", true);
        }
        JSONObject reply = invoke(call.tool, json("taskId", bound.taskId, "taskToken", bound.payload, "arguments", call.arguments), call.callId, bound, runState, false);
        ToolResult result = new ToolResult(reply.optString("text"), reply.optJSONObject("structuredContent"), reply.optBoolean("isError"), reply.optString("errorCode"), "", "");
        // An image reply (a screenshot) is attached with its MIME type.
        String imageData = reply.optString("imageData");
        return imageData.isEmpty() ? result : result.withImage(reply.optString("mimeType"), imageData);
    }

    /**
     * One transaction on the attached host: the method, its arguments as JSON and the call id;
     * the reply is JSON. A reply with "error" is the host's refusal. The answer to a control call
     * is the host's state and is kept for buildStatus.
     */
    public final JSONObject invoke(String method, JSONObject args, String callId, TaskBinding binding, RunState runState, boolean control) throws PhoneException {
        if (binding != null) {
            synchronized (lock) {
                if (binding != this.binding) {
                    throw new PhoneException("PHONE_TASK_SCOPE_REQUIRED", "The phone task is no longer bound.", true);
                }
            }
        }
        if (runState != null) {
            synchronized (runState) {
                if (runState.cancelRequested) {
                    throw new PhoneException("PHONE_CALL_CANCELLED", "The phone call was cancelled before it ran.", true);
                }
            }
        }
        IBinder binder = ControlBinderProvider.attachedBinder;
        if (binder == null || !binder.isBinderAlive()) {
            throw new PhoneException("PHONE_COMPONENT_DISCONNECTED", "The phone component is not connected.", false);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        JSONObject result;
        try {
            data.writeInterfaceToken("xyz.ixdato.xixu.phonecontrol.PrivateHost");
            data.writeString(method);
            data.writeString(args.toString());
            data.writeString(callId);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            result = new JSONObject(reply.readString());
        } catch (Exception e) {
            // A host that died or answered nonsense: whether the call ran is not known.
            throw new PhoneException("PHONE_COMPONENT_DISCONNECTED", "The phone component did not answer.", false);
        } finally {
            data.recycle();
            reply.recycle();
        }
        String error = result.optString("error");
        if (!error.isEmpty()) {
            throw new PhoneException(error, result.optString("message", null), true);
        }
        if (control) {
            synchronized (lock) {
                host = result;
            }
        }
        return result;
    }
}
