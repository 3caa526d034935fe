// Stands in for the app's PrivateHost: the process PhoneControl starts through adb as the shell user (uid 2000), which attaches its binder through ControlBinderProvider and serves the phone calls.
package standin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls arrive as one transaction each: the method, its arguments (JSON) and a call id; the answer
 * is JSON. Control calls answer with the host's state; tools answer {text, structuredContent,
 * isError, errorCode, mimeType, imageData}; a refusal is {error, message}.
 */
public final class PrivateHost extends Binder {
    public static final String DESCRIPTOR = "xyz.ixdato.xixu.phonecontrol.PrivateHost";
    /** Makes the current thread's Binder calling uid the shell's (2000); the test-side installer sets it. */
    public static volatile Runnable shellIdentity = () -> { };
    /** The host started last. */
    public static volatile PrivateHost current;
    private static final String PIXEL_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    private final Context context;
    private final List<DeathRecipient> recipients = new CopyOnWriteArrayList<>();
    private final Map<String, Process> commands = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private volatile boolean alive = true;
    // The user the host runs as, taken when it starts.
    private volatile int uid;
    // Guarded by this: the task (beginTask's arguments, null when none) and the device model.
    private JSONObject task;
    private boolean paused;
    private long eventGeneration;
    private String foreground = "";
    private final StringBuilder typed = new StringBuilder();

    public PrivateHost(Context context) {
        this.context = context;
        attachInterface(null, DESCRIPTOR);
    }

    /** What app_process runs: reads the secret from stdin and attaches to the app as the shell user. */
    static void start(Context context, InputStream stdin) {
        Thread thread = new Thread(() -> {
            PrivateHost host = new PrivateHost(context);
            current = host;
            try {
                String secret = new BufferedReader(new InputStreamReader(stdin, StandardCharsets.US_ASCII)).readLine();
                shellIdentity.run();
                host.uid = Binder.getCallingUid();
                Bundle extras = new Bundle();
                extras.putString("secret", secret);
                extras.putBinder("service", host);
                context.getContentResolver().call(Uri.parse("content://xyz.ixdato.xixu.phone.host"), "attach", null, extras);
            } catch (Exception refused) {
                host.kill();
            }
        }, "standin-private-host");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A local Binder on Android always reports itself alive; this one reports false once kill has
     * run.
     */
    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    /**
     * Android's local Binder ignores linkToDeath; this one keeps each recipient so that kill calls
     * binderDied on it.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    /** The host process dies: running commands end and every death recipient is told. */
    public void kill() {
        alive = false;
        for (Process process : commands.values()) {
            stop(process);
        }
        for (DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // A local call reaches onTransact directly, so throwing DeadObjectException here imitates
        // what Android raises for a dead remote process.
        if (!alive) {
            throw new DeadObjectException();
        }
        data.enforceInterface(DESCRIPTOR);
        String method = data.readString();
        String args = data.readString();
        String callId = data.readString();
        String answer;
        try {
            answer = answer(method, new JSONObject(args), callId).toString();
        } catch (Exception e) {
            answer = "{\"error\":\"PHONE_HOST_FAILED\",\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        // A host that died while the call ran answers nothing, as a dead binder.
        if (!alive) {
            throw new DeadObjectException();
        }
        reply.writeNoException();
        reply.writeString(answer);
        return true;
    }

    private JSONObject answer(String method, JSONObject args, String callId) throws Exception {
        switch (method) {
            case "status":
                return state();
            case "cancel": {
                // Kept, so that a command whose cancel came before it started is stopped too.
                cancelled.add(args.optString("callId"));
                Process process = commands.get(args.optString("callId"));
                if (process != null) {
                    stop(process);
                }
                return state();
            }
            case "forceEndTask":
            case "exit":
                synchronized (this) {
                    task = null;
                    eventGeneration++;
                }
                if (method.equals("exit")) {
                    kill();
                }
                return state();
            default:
                break;
        }
        JSONObject scope;
        synchronized (this) {
            boolean holds = task != null && task.getString("taskId").equals(args.optString("taskId"))
                    && task.getString("taskToken").equals(args.optString("taskToken"));
            switch (method) {
                case "beginTask":
                    // A host that holds a task keeps it and answers with its state.
                    if (task == null) {
                        task = args;
                        paused = false;
                        eventGeneration++;
                    }
                    return state();
                case "endTask":
                case "pause":
                    if (!holds) {
                        return new JSONObject().put("error", "PHONE_TASK_TOKEN_INVALID").put("message", "The host holds no such task.");
                    }
                    if (method.equals("endTask")) {
                        task = null;
                    }
                    paused = true;
                    eventGeneration++;
                    return state();
                default:
                    if (!holds || paused) {
                        return new JSONObject().put("error", "PHONE_TASK_SCOPE_REQUIRED").put("message", "No active task on the host for this call.");
                    }
                    scope = task;
            }
        }
        JSONObject arguments = args.getJSONObject("arguments");
        switch (method) {
            case "phone.status":
                return result("The phone host is ready.", state(), null);
            case "phone.open_app": {
                String name = arguments.getString("packageName");
                JSONArray apps = scope.getJSONArray("apps");
                boolean allowed = scope.getBoolean("allApplications");
                for (int i = 0; i < apps.length(); i++) {
                    allowed |= name.equals(apps.getString(i));
                }
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(name);
                if (!allowed || launch == null) {
                    return result(name + " may not be opened in this task.", null, allowed ? "PHONE_APP_NOT_LAUNCHABLE" : "PHONE_APP_NOT_ALLOWED");
                }
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                synchronized (this) {
                    foreground = name;
                }
                return result("Opened " + name + ".", new JSONObject().put("foregroundPackage", name), null);
            }
            case "phone.act": {
                String action = arguments.getString("action");
                if (scope.getBoolean("navigationOnly") && !action.equals("back") && !action.equals("home") && !action.equals("swipe")) {
                    return result("Only navigation is allowed in this task.", null, "PHONE_ACTION_NOT_ALLOWED");
                }
                if (action.equals("text") && !scope.getBoolean("allowText")) {
                    return result("Text input is not allowed in this task.", null, "PHONE_TEXT_NOT_ALLOWED");
                }
                synchronized (this) {
                    if (action.equals("home")) {
                        foreground = "";
                    } else if (action.equals("text")) {
                        typed.append(arguments.getString("text"));
                    }
                    return result("Done: " + action + ".", new JSONObject().put("action", action).put("foregroundPackage", foreground), null);
                }
            }
            case "phone.observe": {
                boolean screenshot = arguments.optBoolean("screenshot");
                if (screenshot && !scope.getBoolean("allowScreenshots")) {
                    return result("Screenshots are not allowed in this task.", null, "PHONE_SCREENSHOT_NOT_ALLOWED");
                }
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                JSONObject seen;
                synchronized (this) {
                    seen = new JSONObject().put("foregroundPackage", foreground).put("typedText", typed.toString())
                            .put("widthPx", metrics.widthPixels).put("heightPx", metrics.heightPixels).put("densityDpi", metrics.densityDpi);
                }
                JSONObject out = result("Foreground: " + seen.getString("foregroundPackage"), seen, null);
                return screenshot ? out.put("mimeType", "image/png").put("imageData", PIXEL_PNG) : out;
            }
            case "phone.command": {
                if (!scope.getBoolean("allowShell")) {
                    return result("Shell commands are not allowed in this task.", null, "PHONE_SHELL_NOT_ALLOWED");
                }
                File output = File.createTempFile("standin-command", ".txt");
                Process process = new ProcessBuilder("/bin/sh", "-c", arguments.getString("command"))
                        .redirectErrorStream(true).redirectOutput(output).start();
                commands.put(callId, process);
                if (cancelled.contains(callId)) {
                    stop(process);
                }
                boolean done = process.waitFor(arguments.optInt("timeoutMs", 30000), TimeUnit.MILLISECONDS);
                if (!done) {
                    stop(process);
                }
                process.waitFor();
                commands.remove(callId);
                byte[] bytes = Files.readAllBytes(output.toPath());
                output.delete();
                String text = new String(bytes, 0, Math.min(bytes.length, 65536), StandardCharsets.UTF_8);
                JSONObject ran = new JSONObject().put("exitCode", process.exitValue()).put("output", text);
                return result(text, ran, cancelled.remove(callId) ? "PHONE_CALL_CANCELLED" : done ? null : "PHONE_COMMAND_TIMEOUT");
            }
            default:
                return new JSONObject().put("error", "PHONE_TOOL_UNKNOWN").put("message", method);
        }
    }

    private synchronized JSONObject state() throws Exception {
        JSONObject state = new JSONObject()
                .put("componentVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .put("protocol", 1).put("uid", uid).put("taskPaused", task != null && paused).put("takeover", false)
                .put("eventGeneration", eventGeneration);
        if (task != null) {
            state.put("taskId", task.getString("taskId")).put("taskGeneration", task.getLong("generation"))
                    .put("accountEpoch", task.getLong("accountEpoch")).put("accountScopeId", task.getString("accountScopeId"));
        }
        return state;
    }

    private static JSONObject result(String text, JSONObject structured, String errorCode) throws Exception {
        return new JSONObject().put("text", text).put("structuredContent", structured)
                .put("isError", errorCode != null).put("errorCode", errorCode);
    }

    /** Ends the shell before its children, so that it runs nothing more of its command line. */
    private static void stop(Process process) {
        List<ProcessHandle> children = process.descendants().toList();
        process.destroy();
        children.forEach(ProcessHandle::destroy);
    }
}
