/*
 * Runs the local tools bridge of MainActivity under Robolectric. Tests send method calls on the
 * control channel through FlutterHost and wait for events that arrive on the events channel.
 * Static builders assemble valid request maps: scope, capabilities, a stdio launch config and an
 * invocation grant. Tests then change one key with with() to reach each error code. Process tests
 * always open a session, wait for connected, write stdin, match output and await exit, in that
 * order. Other tests call LocalToolsBridge, GrantParser, FrameProtocol, BridgeSessionStore and
 * PendingTasks directly, and share activity.bridge and the BridgeSessionStore.instance singleton,
 * which is backed by shared preferences.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.FlutterHost;
import standin.Termux;
import xyz.ixdato.xixu.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalToolsBridgeTest {
    /**
     * Channel that every call() and error() goes through; events come back on the sibling events
     * channel that start() listens on.
     */
    static final String CONTROL = "xyz.ixdato.xixu/local_tools/control";
    /**
     * start() grants this permission to the application, and several tests deny it again to reach
     * the permission-required status and error.
     */
    static final String PERMISSION = "com.termux.permission.RUN_COMMAND";
    /**
     * Used as the workspace root for userStdio requests and as the root of sessions that tests
     * build directly.
     */
    static final String TMP = System.getProperty("java.io.tmpdir");
    /**
     * Ends in a newline so the server reads it as one complete line; the builtin MCP test expects
     * this protocolVersion to come back on stdout.
     */
    static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}\n";

    MainActivity activity;
    FlutterHost host;

    @Before
    public void start() {
        // Cleared both before and after each test so no poller registered in one test carries into
        // the next.
        FlutterHost.POLLERS.clear();
        // setup() drives the activity through its lifecycle, which gives the tests activity.bridge
        // to reach into.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Prepares the Termux side that probe inspects and sessions launch through; the probe test
        // expects version 0.118.1 from it.
        Termux.install(activity.getApplication());
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        host = new FlutterHost(activity);
        // Without this listener no events reach host, and every awaitEvent-based helper would time
        // out.
        host.listen("xyz.ixdato.xixu/local_tools/events", null);
    }

    @After
    public void stop() {
        FlutterHost.POLLERS.clear();
    }

    /**
     * generation 0 is rejected in scopeAndIdRules, so 1 is used for both counters here.
     */
    static HashMap<String, Object> scope(String taskId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("taskId", taskId);
        map.put("sessionId", "session-1");
        map.put("generation", 1);
        map.put("accountEpoch", 1);
        map.put("accountScopeId", "account-1");
        map.put("workspaceGrantId", "grant-1");
        return map;
    }

    /**
     * Builds the full Capabilities.KEYS set with everything off, then sets the two flags.
     * userStdio needs execute true and deviceControl false; any other pair gives
     * EXECUTE_NOT_AUTHORIZED.
     */
    static HashMap<String, Object> capabilities(boolean execute, boolean deviceControl) {
        HashMap<String, Object> map = new HashMap<>();
        for (Object key : Capabilities.KEYS) {
            map.put((String) key, false);
        }
        map.put("execute", execute);
        map.put("deviceControl", deviceControl);
        return map;
    }

    static HashMap<String, Object> stdio(String program, String... arguments) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("program", program);
        // Copied into an ArrayList so tests can replace or edit the argument list.
        map.put("arguments", new ArrayList<>(Arrays.asList(arguments)));
        map.put("cwdRelative", ".");
        // Must be present even when empty: removing it gives USER_STDIO_INVALID.
        map.put("environment", new HashMap<>());
        return map;
    }

    /**
     * Complete open request for a user program. invocationGrant is put as null because a missing
     * key gives REQUEST_INVALID.
     */
    static HashMap<String, Object> userStdio(String program, String... arguments) {
        HashMap<String, Object> map = scope("task-1");
        map.put("workspaceRoot", TMP);
        map.put("capabilities", capabilities(true, false));
        map.put("launchMode", "userStdio");
        map.put("userStdio", stdio(program, arguments));
        map.put("invocationGrant", null);
        return map;
    }

    /**
     * Starts from userStdio and sets userStdio to null, since builtinMcp with a stdio config gives
     * LAUNCH_CONFIG_INVALID; execute is off.
     */
    static HashMap<String, Object> builtinMcp(boolean deviceControl) {
        HashMap<String, Object> map = userStdio("/bin/cat");
        map.put("capabilities", capabilities(false, deviceControl));
        map.put("launchMode", "builtinMcp");
        map.put("userStdio", null);
        return map;
    }

    /**
     * Grant scope drops sessionId and workspaceGrantId. argumentsSha256 must be the hex SHA-256 of
     * canonicalArgumentsJson, and expiresAtMs lies 600000 ms, ten minutes, ahead.
     */
    static HashMap<String, Object> grant(String callId) {
        HashMap<String, Object> map = scope("task-1");
        map.remove("sessionId");
        map.remove("workspaceGrantId");
        map.put("callId", callId);
        map.put("tool", "phone.status");
        map.put("canonicalArgumentsJson", "{}");
        map.put("argumentsSha256", BridgeSessionStore.sha256Hex("{}".getBytes(UTF_8)));
        map.put("expiresAtMs", System.currentTimeMillis() + 600_000L);
        return map;
    }

    Map call(String method, Object args) {
        FlutterHost.Reply reply = host.call(CONTROL, method, args);
        // The reply's toString is the failure message, so an unexpected error code shows up in the
        // assertion.
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map) reply.value;
    }

    String error(String method, Object args) {
        // Makes no check on reply kind; tests compare the returned code against the expected error
        // name.
        return host.call(CONTROL, method, args).code;
    }

    /** Opens a session; returns its stream scope, the keys that write, close and cancel take. */
    Map open(Map args) {
        // Wraps the reply's scope in a new HashMap so tests get their own mutable copy.
        return new HashMap<>((Map) call("open", args).get("scope"));
    }

    Map with(Map stream, String key, Object value) {
        // Shallow copy: nested maps such as userStdio stay shared with the source. Tests rely on
        // this when they edit args.get("userStdio") in place.
        HashMap<String, Object> map = new HashMap<>(stream);
        map.put(key, value);
        return map;
    }

    Map event(String name, long timeoutMs) {
        // Matches the event name or the errorCode field, so error events such as
        // CHILD_START_FAILED can be awaited the same way.
        return host.awaitEvent(e -> name.equals(e.get("event")) || name.equals(e.get("errorCode")), timeoutMs);
    }

    Map output(String kind, String text) {
        // Decodes each event's data bytes as UTF-8 and looks for text in that one event, so the
        // text must arrive inside a single chunk.
        return host.awaitEvent(e -> kind.equals(e.get("event")) && new String((byte[]) e.get("data"), UTF_8).contains(text), 20_000);
    }

    static String code(ThrowingRunnable runnable) {
        // assertThrows returns the thrown exception, so its bridge error code can be compared as a
        // string.
        return assertThrows(DetailedIOException.class, runnable).code;
    }

    @Test
    public void probeReportsTermuxAndPermission() throws Exception {
        assertEquals("available", call("probe", null).get("status"));
        assertEquals("0.118.1", call("probe", null).get("versionName"));
        // With the permission denied, probe reports that the session cannot be opened.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
        Map probe = call("probe", null);
        assertEquals("run_command_permission_required", probe.get("status"));
        assertEquals(false, probe.get("canOpen"));
        // Reinstalls com.termux with an older versionName while the permission is still denied.
        // The status then reports the version, so the version check wins over the permission
        // check.
        PackageInfo old = activity.getPackageManager().getPackageInfo("com.termux", 0);
        old.versionName = "0.108.9";
        shadowOf(activity.getPackageManager()).installPackage(old);
        assertEquals("termux_version_unsupported", call("probe", null).get("status"));
    }

    @Test
    public void permissionRequestAndResultEvent() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
        assertEquals(true, call("requestRunCommandPermission", null).get("requested"));
        // The permission request goes out with request code 22604, the same code the result below
        // must carry.
        assertEquals(22604, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while the first is unanswered is refused.
        assertEquals("PERMISSION_REQUEST_PENDING", error("requestRunCommandPermission", null));
        // Result 0 means granted; the activity hands it to the bridge, which emits
        // permissionResult and clears the pending flag.
        activity.onRequestPermissionsResult(22604, new String[] {PERMISSION}, new int[] {0});
        assertEquals(true, event("permissionResult", 5_000).get("granted"));
        assertEquals(false, call("probe", null).get("permissionRequestPending"));
    }

    @Test
    public void userStdioEchoesWrittenBytesAndExitsAfterClose() {
        Map stream = open(userStdio("/bin/cat"));
        // Writes are only sent after connected arrives.
        event("connected", 20_000);
        Map written = call("write", with(stream, "bytes", "hello\n".getBytes(UTF_8)));
        // "hello\n" is 6 UTF-8 bytes, all accepted.
        assertEquals(6, written.get("acceptedBytes"));
        output("stdout", "hello");
        // Close ends stdin, so cat reaches EOF and exits with 0.
        assertEquals(true, call("close", stream).get("accepted"));
        Map exit = event("exit", 20_000);
        assertEquals(0, exit.get("exitCode"));
        assertEquals(true, exit.get("cleanupConfirmed"));
        // snapshot takes no arguments and reports the last session's state.
        Map snapshot = call("snapshot", null);
        assertEquals("exited", snapshot.get("state"));
        assertEquals(0, snapshot.get("exitCode"));
        assertEquals(true, snapshot.get("cleanupConfirmed"));
    }

    @Test
    public void cancelEndsTheProgramWithStderrSeen() {
        // exec swaps the shell for sleep, so cancel hits the sleeping process directly after
        // stderr shows it started.
        Map stream = open(userStdio("/bin/sh", "-c", "echo started >&2; exec sleep 30"));
        output("stderr", "started");
        assertEquals("cancelling", call("cancel", stream).get("state"));
        Map exit = event("exit", 20_000);
        // 143 is 128 + 15, the shell's code for a process ended by SIGTERM.
        assertEquals(143, exit.get("exitCode"));
        assertEquals("confirmed", exit.get("cleanupState"));
    }

    @Test
    public void userStdioThatCannotStartReportsAnErrorEvent() {
        HashMap<String, Object> args = userStdio("/bin/cat");
        ((Map) args.get("userStdio")).put("cwdRelative", "no-such-folder-for-local-tools");
        open(args);
        // The bad working folder makes the child fail to start; resultKnown false is asserted
        // before the exit event.
        assertEquals(false, event("CHILD_START_FAILED", 20_000).get("resultKnown"));
        assertEquals(127, event("exit", 20_000).get("exitCode"));
    }

    @Test
    public void leftoverBackgroundProcessIsEndedAndBuiltinMcpRunsTheShippedServer() throws Exception {
        // The shell exits right after echo while sleep 60 keeps running in the background; the
        // exit event must still report confirmed cleanup.
        open(userStdio("/bin/sh", "-c", "sleep 60 & echo background started"));
        Map exit = event("exit", 20_000);
        assertEquals("confirmed", exit.get("cleanupState"));
        assertEquals(true, exit.get("cleanupConfirmed"));
        assertEquals("exited", call("snapshot", null).get("state"));
        // Drops the first session's events so the waits below cannot match them.
        host.events.clear();
        File workspace = Files.createTempDirectory("workspace").toFile();
        // This workspace file only prints text, yet stdout must carry the initialize reply, so
        // builtinMcp does not run the workspace copy.
        Files.write(new File(workspace, "mcp_stdio_server.py").toPath(), "print('workspace server')\n".getBytes(UTF_8));
        HashMap<String, Object> args = builtinMcp(false);
        args.put("workspaceRoot", workspace.getPath());
        Map stream = open(args);
        event("connected", 20_000);
        call("write", with(stream, "bytes", INITIALIZE.getBytes(UTF_8)));
        output("stdout", "\"protocolVersion\": \"2025-06-18\"");
        call("close", stream);
        assertEquals(0, event("exit", 20_000).get("exitCode"));
    }

    @Test
    public void authorizeInvocationAcceptsAGrantOnceAndItReachesThePhoneSide() {
        // deviceControl true with execute false, the pair a builtin MCP session with phone tools
        // needs.
        Map stream = open(builtinMcp(true));
        event("connected", 20_000);
        Map grant = grant("call-1");
        assertEquals(true, call("authorizeInvocation", with(stream, "grant", grant)).get("accepted"));
        // The same callId a second time is refused as a replay.
        assertEquals("INVOCATION_GRANT_REPLAYED", error("authorizeInvocation", with(stream, "grant", grant)));
        String request = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"phone.status\","
                + "\"arguments\":{},\"_meta\":{\"authorization\":" + new JSONObject(grant) + "}}}\n";
        call("write", with(stream, "bytes", request.getBytes(UTF_8)));
        // The grant is consumed; with no phone task active the phone side refuses the call.
        output("stdout", "PHONE_TASK_SCOPE_REQUIRED");
        call("close", stream);
        event("exit", 20_000);
    }

    @Test
    public void termuxResultOfALostBootstrapLeavesTheStoreUnknown() {
        open(userStdio("/bin/cat"));
        event("connected", 20_000);
        // Forcibly ends python child processes of the test JVM while the session is connected, so
        // the bridge loses its peer without an exit.
        ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").contains("python"))
                .forEach(ProcessHandle::destroyForcibly);
        event("TERMUX_RESULT_UNKNOWN", 20_000);
        // After an unknown result, the store blocks probe and any new open until it is reconciled.
        assertEquals("unknown", call("snapshot", null).get("state"));
        assertEquals("prior_session_not_clean", call("probe", null).get("status"));
        assertEquals("PRIOR_SESSION_NOT_CLEAN", error("open", userStdio("/bin/cat")));
    }

    @Test
    public void requestKeySetsAreExact() {
        // An extra key and a missing key both fail the exact key set check.
        assertEquals("REQUEST_INVALID", error("open", with(userStdio("/bin/cat"), "extra", 1)));
        HashMap<String, Object> missing = userStdio("/bin/cat");
        missing.remove("invocationGrant");
        assertEquals("REQUEST_INVALID", error("open", missing));
        // Adds network set to true, which the capabilities check rejects.
        assertEquals("CAPABILITIES_INVALID", error("open", with(userStdio("/bin/cat"), "capabilities", with(capabilities(true, false), "network", true))));
        HashMap<String, Object> noEnvironment = userStdio("/bin/cat");
        ((Map) noEnvironment.get("userStdio")).remove("environment");
        assertEquals("USER_STDIO_INVALID", error("open", noEnvironment));
        // Stream scope for write, close and cancel: scope plus streamId. write needs bytes, close
        // takes none, and authorizeInvocation needs grant.
        Map stream = with(scope("task-1"), "streamId", "stream-1");
        assertEquals("REQUEST_INVALID", error("write", stream));
        assertEquals("REQUEST_INVALID", error("close", with(stream, "bytes", new byte[1])));
        assertEquals("REQUEST_INVALID", error("authorizeInvocation", stream));
        assertEquals("INVOCATION_GRANT_INVALID", error("open", with(userStdio("/bin/cat"), "invocationGrant", with(grant("c"), "extra", 1))));
    }

    @Test
    public void scopeAndIdRules() throws Exception {
        assertEquals("SCOPE_INVALID", error("open", with(userStdio("/bin/cat"), "taskId", "has space")));
        // 129 characters is rejected.
        assertEquals("SCOPE_INVALID", error("open", with(userStdio("/bin/cat"), "taskId", "x".repeat(129))));
        assertEquals("SCOPE_INVALID", error("open", with(userStdio("/bin/cat"), "generation", 0)));
        // 1L << 53 is 9007199254740992, rejected for accountEpoch.
        assertEquals("SCOPE_INVALID", error("open", with(userStdio("/bin/cat"), "accountEpoch", 1L << 53)));
        // Without an active session, close fails before the scope is compared.
        assertEquals("SESSION_NOT_FOUND", error("close", with(scope("task-1"), "streamId", "stream-1")));
        // With true, parseStreamScope takes a scope without streamId and creates one. With false
        // it needs the streamId, and a streamId given with true is SCOPE_INVALID.
        ExecutionIntent intent = LocalToolsBridge.parseStreamScope(scope("task-1"), true);
        Map stream = with(scope("task-1"), "streamId", intent.streamId);
        assertEquals(intent, LocalToolsBridge.parseStreamScope(stream, false));
        assertEquals("SCOPE_INVALID", code(() -> LocalToolsBridge.parseStreamScope(stream, true)));
        // Installs a session that never connected, so write reaches the size and connection
        // checks.
        activity.bridge.activeSession = new BridgeSession(intent, TMP, new Capabilities(false, true, false, false, false, false), "userStdio", null, null);
        assertEquals("SCOPE_MISMATCH", error("close", with(stream, "sessionId", "session-2")));
        // Zero bytes fails the size check before the connection check is reached.
        assertEquals("STDIN_SIZE_INVALID", error("write", with(stream, "bytes", new byte[0])));
        assertEquals("SESSION_NOT_CONNECTED", error("write", with(stream, "bytes", new byte[1])));
        // Grants: only for this scope, a phone tool, a matching digest and a time to come.
        assertNull(GrantParser.parse(null, intent));
        // A null grant parses to null; a valid one keeps its callId.
        assertEquals("call-1", GrantParser.parse(grant("call-1"), intent).callId);
        String arraySha = BridgeSessionStore.sha256Hex("[]".getBytes(UTF_8));
        for (Map bad : new Map[] {with(grant("c"), "taskId", "task-2"), with(grant("c"), "generation", 2), with(grant("c"), "tool", "shell"),
                with(grant("c"), "callId", "a b"), with(grant("c"), "argumentsSha256", "0".repeat(64)), with(grant("c"), "expiresAtMs", 1L),
                with(with(grant("c"), "canonicalArgumentsJson", "[]"), "argumentsSha256", arraySha)}) {
            assertEquals(bad.toString(), "INVOCATION_GRANT_INVALID", code(() -> GrantParser.parse(bad, intent)));
        }
    }

    @Test
    public void workspaceAndUserStdioValidation() {
        // Relative roots and roots with .. segments are refused.
        assertEquals("WORKSPACE_INVALID", error("open", with(userStdio("/bin/cat"), "workspaceRoot", "relative/root")));
        assertEquals("WORKSPACE_INVALID", error("open", with(userStdio("/bin/cat"), "workspaceRoot", "/tmp/../etc")));
        // Each pair breaks one stdio rule: a program that is not an absolute path, an empty,
        // absolute, .. or backslash cwd, a bad environment name, or a NUL in an argument.
        for (Object[] bad : new Object[][] {{"program", "cat"}, {"cwdRelative", ""}, {"cwdRelative", "/abs"}, {"cwdRelative", "a/../b"},
                {"cwdRelative", "a\\b"}, {"environment", Map.of("1X", "v")}, {"arguments", List.of("a\0b")}}) {
            HashMap<String, Object> args = userStdio("/bin/cat");
            ((Map) args.get("userStdio")).put(bad[0], bad[1]);
            assertEquals(bad[0] + "=" + bad[1], "USER_STDIO_INVALID", error("open", args));
        }
        assertEquals("LAUNCH_MODE_INVALID", error("open", with(userStdio("/bin/cat"), "launchMode", "shell")));
        assertEquals("LAUNCH_CONFIG_INVALID", error("open", with(builtinMcp(false), "userStdio", stdio("/bin/cat"))));
        assertEquals("EXECUTE_NOT_AUTHORIZED", error("open", with(userStdio("/bin/cat"), "capabilities", capabilities(false, false))));
        assertEquals("EXECUTE_NOT_AUTHORIZED", error("open", with(userStdio("/bin/cat"), "capabilities", capabilities(true, true))));
        shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
        // Open checks the permission too, not only probe.
        assertEquals("RUN_COMMAND_PERMISSION_REQUIRED", error("open", userStdio("/bin/cat")));
    }

    @Test
    public void frameValidation() throws Exception {
        ExecutionIntent intent = LocalToolsBridge.parseStreamScope(scope("task-1"), true);
        Capabilities capabilities = new Capabilities(false, true, false, false, false, false);
        String stdout = FrameProtocol.encodeFrame(intent, 1, "stdout", "hi".getBytes(UTF_8)) + "\n";
        // Two frames with the same sequence number 1 fail the sequence check.
        assertEquals("SEQUENCE_MISMATCH", readFrames(intent, capabilities, stdout + stdout));
        JSONObject wrongScope = FrameProtocol.encodeFrame(intent, 1, "stdout", new byte[0]).put("taskId", "task-2");
        assertEquals("SCOPE_MISMATCH", readFrames(intent, capabilities, wrongScope + "\n"));
        // "aGk" is unpadded base64 and is refused.
        JSONObject badBase64 = FrameProtocol.encodeFrame(intent, 1, "stdout", new byte[0]).put("payloadBase64", "aGk");
        assertEquals("PAYLOAD_BASE64_INVALID", readFrames(intent, capabilities, badBase64 + "\n"));
        // A start frame is not accepted in the read stream.
        assertEquals("FRAME_INVALID", readFrames(intent, capabilities, FrameProtocol.encodeFrame(intent, 1, "start", new byte[0]) + "\n"));
        JSONObject extraKey = FrameProtocol.encodeFrame(intent, 1, "stdout", new byte[0]).put("exitCode", 0);
        assertEquals("FRAME_INVALID", readFrames(intent, capabilities, extraKey + "\n"));
        // cleanupState confirmed with cleanupConfirmed false contradict each other.
        JSONObject badExit = FrameProtocol.encodeFrame(intent, 1, "exit", new byte[0]).put("exitCode", 0)
                .put("cleanupState", "confirmed").put("cleanupConfirmed", false);
        assertEquals("FRAME_INVALID", readFrames(intent, capabilities, badExit + "\n"));
        // CRLF line endings are refused.
        assertEquals("FRAME_TOO_LARGE_OR_INVALID_LINE_ENDING", readFrames(intent, capabilities, stdout.replace("\n", "\r\n")));
    }

    String readFrames(ExecutionIntent intent, Capabilities capabilities, String frames) {
        // A standalone session that is not the bridge's active one; readFrames must throw, and
        // code() returns its error code.
        BridgeSession session = new BridgeSession(intent, TMP, capabilities, "userStdio", null, null);
        return code(() -> activity.bridge.readFrames(session, new BufferedInputStream(new ByteArrayInputStream(frames.getBytes(UTF_8)))));
    }

    @Test
    public void closeAndCancelBeforeConnect() throws Exception {
        // Before the service start: the request ends the session as a known failure.
        CountDownLatch hold = new CountDownLatch(1);
        // This task is queued on sessionExecutor before open, and the test relies on open's start
        // work waiting behind it until hold is released.
        activity.bridge.sessionExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Map stream = open(userStdio("/bin/cat"));
        Map reply = call("cancel", stream);
        // Cancel is accepted as pending while the start has not run.
        assertEquals(true, reply.get("pending"));
        assertEquals("cancelling", reply.get("state"));
        hold.countDown();
        // Once released, the start sees the cancel and ends the session as a known failure.
        assertEquals(true, event("CANCELLED_BEFORE_START", 20_000).get("resultKnown"));
        assertEquals("failed_known", call("snapshot", null).get("state"));
        // After the service start, before the bootstrap connects: the close is replayed once connected.
        host.events.clear();
        // Different taskId for the second session.
        stream = open(with(userStdio("/bin/cat"), "taskId", "task-2"));
        long end = System.currentTimeMillis() + 20_000;
        // Polls up to 20 s until Termux's service has been started, so close lands after the start
        // but before connected.
        while (shadowOf(activity.getApplication()).getAllStartedServices().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Close is held as closing and replayed once the session connects; cat then exits with 0.
        assertEquals("closing", call("close", stream).get("state"));
        event("connected", 20_000);
        assertEquals(0, event("exit", 20_000).get("exitCode"));
    }

    @Test
    public void storeReconcilesAfterRebootAndRefusesAfterUnknown() {
        BridgeSessionStore store = BridgeSessionStore.instance;
        SharedPreferences preferences = activity.getSharedPreferences("local_tools_bridge_v1", 0);
        ExecutionIntent first = LocalToolsBridge.parseStreamScope(scope("task-1"), true);
        ExecutionIntent second = LocalToolsBridge.parseStreamScope(scope("task-2"), true);
        // Boot count 7 is stored with the first session.
        Settings.Global.putInt(activity.getContentResolver(), "boot_count", 7);
        assertTrue(store.beginSession(activity, first));
        BridgeSessionStore.transitionStateWithDefaults(activity, first, "unknown", false, 48);
        // An unknown session blocks a new one.
        assertFalse(store.beginSession(activity, second));
        // A boot count that grew means the device restarted, and the unknown session is gone.
        Settings.Global.putInt(activity.getContentResolver(), "boot_count", 8);
        assertTrue(store.beginSession(activity, second));
        // So does an elapsed realtime below the stored one.
        BridgeSessionStore.transitionStateWithDefaults(activity, second, "unknown", false, 48);
        // Stored elapsed realtime is set 60 s ahead of now; a clock below the stored value means a
        // reboot happened.
        preferences.edit().putLong("last_elapsed_realtime_ms", SystemClock.elapsedRealtime() + 60_000).commit();
        JSONObject snapshot = store.snapshotJson(activity);
        // The snapshot reports the reboot and keeps the state from before it.
        assertEquals("process_terminated_after_reboot", snapshot.optString("state"));
        assertEquals("unknown", snapshot.optString("stateBeforeReboot"));
    }

    @Test
    public void termuxResultBranches() throws Exception {
        // Each row: err, exitCode or null, errmsg, expected event, expected store state.
        String[][] cases = {{"1", null, "Allow-External-Apps is not enabled", "TERMUX_EXTERNAL_APPS_DISABLED", "failed_known"},
                {"-1", "0", null, "EXIT_FRAME_MISSING", "unknown"}};
        for (String[] c : cases) {
            // Clears the store's preferences so each case begins with no prior session.
            activity.getSharedPreferences("local_tools_bridge_v1", 0).edit().clear().commit();
            host.events.clear();
            ExecutionIntent intent = LocalToolsBridge.parseStreamScope(scope("task-1"), true);
            BridgeSession session = new BridgeSession(intent, TMP, new Capabilities(false, true, false, false, false, false), "userStdio", null, null);
            activity.bridge.activeSession = session;
            assertTrue(BridgeSessionStore.instance.beginSession(activity, intent));
            // The handler is keyed by streamId, so the result intent for this intent reaches it.
            PendingTasks.byStreamId.put(intent.streamId, new ExternalAppsResultHandler(activity.bridge, session));
            Bundle result = new Bundle();
            result.putInt("err", Integer.parseInt(c[0]));
            if (c[1] != null) {
                result.putInt("exitCode", Integer.parseInt(c[1]));
            }
            result.putString("errmsg", c[2]);
            // Sends the result bundle under "result" through the PendingIntent built for this
            // intent.
            PlatformUtils.buildResultPendingIntent(activity, intent).send(activity, Activity.RESULT_OK, new Intent().putExtra("result", result));
            event(c[3], 5_000);
            assertEquals(c[3], c[4], BridgeSessionStore.instance.snapshotJson(activity).optString("state"));
            // Both branches leave the session marked terminal.
            assertTrue(session.terminal.get());
        }
    }
}
