/*
 * Drives phone-host control end to end under Robolectric by sending method calls over the control
 * channel through a FlutterHost wrapped around a fresh MainActivity whose application has the
 * PhoneStandIns installed. The call helper requires a success reply and refused requires an error
 * reply. Pairing must come before connecting, and connecting before a task can begin, so connect
 * pairs first and the task tests connect first. Later tests go past the channel: they call the
 * host's content provider to attach a binder, and they feed framed device requests into the
 * activity's bridge, reading the results back from the session's outbound queue.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import standin.Adb;
import standin.FlutterHost;
import standin.PhoneStandIns;
import standin.PrivateHost;
import xyz.ixdato.xixu.MainActivity;
import xyz.ixdato.xixu.phone.host.ControlBinderProvider;

/** Phone host control through MainActivity's control channel, the host provider and the bridge's device requests. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHostTest {
    /**
     * Channel that FlutterHost.call targets for every phoneHost, phoneTask, phoneCall and
     * authorizeInvocation call in these tests.
     */
    static final String CONTROL = "xyz.ixdato.xixu/local_tools/control";
    /**
     * Expiry used wherever a task must stay active for a whole test; aTaskPausesAtItsExpiry uses a
     * short expiry instead so it can see the pause.
     */
    static final long LATER = 4102444800000L;

    MainActivity activity;
    FlutterHost host;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PhoneStandIns.install(activity.getApplication());
        host = new FlutterHost(activity);
    }

    /**
     * Requires a success reply, using the reply's text as the failure message, and casts the value
     * to Map, so it suits only methods that answer with a map.
     */
    Map call(String method, Object args) {
        FlutterHost.Reply reply = host.call(CONTROL, method, args);
        assertEquals(reply.toString(), "success", reply.kind);
        return (Map) reply.value;
    }

    /**
     * Returns the whole error reply so tests can check both its code and its details.
     */
    FlutterHost.Reply refused(String method, Object args) {
        FlutterHost.Reply reply = host.call(CONTROL, method, args);
        assertEquals(reply.toString(), "error", reply.kind);
        return reply;
    }

    Map pair(Object code) {
        return call("phoneHost.pair", Map.of("pairingPort", Adb.pairingPort(), "userEnteredCode", code));
    }

    /**
     * Connecting without pairing is refused with PHONE_NOT_PAIRED, so pairing comes first; the
     * status map from connect is returned.
     */
    Map connect() {
        pair("246810");
        return call("phoneHost.connect", Map.of("connectPort", Adb.connectPort()));
    }

    static Map<String, Object> scope(String taskId) {
        // phoneTask.end takes exactly these four keys; an end with only taskId is refused as
        // PHONE_REQUEST_INVALID.
        return Map.of("taskId", taskId, "generation", 1, "accountEpoch", 1, "accountScopeId", "account-1");
    }

    static HashMap<String, Object> task(String taskId, long expiresAtMs) {
        // Builds a phoneTask.begin request from the scope keys, one allowed app, the permission
        // flags all false, shell allowed and the given expiry; shell being allowed is what the
        // phone.command test relies on.
        HashMap<String, Object> map = new HashMap<>(scope(taskId));
        map.put("apps", new ArrayList<>(List.of("com.example.notes")));
        for (String flag : new String[] {"allApplications", "navigationOnly", "allowText", "allowScreenshots", "taskWideConsent"}) {
            map.put(flag, false);
        }
        map.put("allowShell", true);
        map.put("expiresAtMs", expiresAtMs);
        return map;
    }

    @Test
    public void statusAndDiscoveryShowTheAdvertisedPorts() {
        Map status = call("phoneHost.status", null);
        assertEquals("unpaired", status.get("phase"));
        assertEquals(true, status.get("wirelessSupported"));
        // Discovery is started twice with an idle in between, and the second start's status
        // carries the advertised ports.
        call("phoneHost.startDiscovery", null);
        host.idle(100);
        status = call("phoneHost.startDiscovery", null);
        // Two listeners sit on the state store while discovery is active, and stopping discovery
        // removes all of them.
        assertEquals(2, PhoneControl.instance.stateStore.listeners.size());
        assertEquals(true, status.get("setupDiscoveryActive"));
        assertEquals(Adb.pairingPort(), status.get("pairingPort"));
        assertEquals(Adb.connectPort(), status.get("connectPort"));
        status = call("phoneHost.stopDiscovery", null);
        assertEquals(false, status.get("setupDiscoveryActive"));
        assertNull(status.get("pairingPort"));
        assertTrue(PhoneControl.instance.stateStore.listeners.isEmpty());
    }

    @Test
    public void pairRefusesAWrongCodeThenPairs() {
        FlutterHost.Reply wrong = refused("phoneHost.pair", Map.of("pairingPort", Adb.pairingPort(), "userEnteredCode", "135790"));
        assertEquals("PHONE_PAIRING_FAILED", wrong.code);
        // The refusal carries resultKnown true in its details, and the right code then pairs and
        // moves the phase to paired.
        assertEquals(Map.of("resultKnown", true), wrong.details);
        assertEquals(true, pair("246810").get("paired"));
        assertEquals("paired", call("phoneHost.status", null).get("phase"));
    }

    @Test
    public void connectStartsAndVerifiesTheHost() {
        // Connecting before any pairing is refused outright.
        assertEquals("PHONE_NOT_PAIRED", refused("phoneHost.connect", Map.of("connectPort", Adb.connectPort())).code);
        Map status = connect();
        assertEquals(true, status.get("connected"));
        assertEquals("connected", status.get("phase"));
        assertEquals("1.0.0", status.get("componentVersion"));
        assertSame(PrivateHost.current, ControlBinderProvider.attachedBinder);
    }

    @Test
    public void disconnectStopsTheHost() {
        connect();
        // Disconnecting detaches the binder from the provider and leaves the private host's binder
        // no longer alive.
        Map status = call("phoneHost.disconnect", null);
        assertEquals("disconnected", status.get("phase"));
        assertEquals(false, status.get("connected"));
        assertNull(ControlBinderProvider.attachedBinder);
        assertFalse(PrivateHost.current.isBinderAlive());
    }

    @Test
    public void appChoicesListLauncherAppsByPackage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The four launcher entries are a label padded with spaces and a tab, a 130-character
        // label, the package named android, and this app's own package. Only the first two come
        // back, ordered by package name, with the padded label trimmed and the tab turned into a
        // space, and the long label cut to 120 characters.
        for (String[] app : new String[][] {{"com.b.app", " B\tApp "}, {"com.a.app", "x".repeat(130)}, {"android", "Bare"}, {"xyz.ixdato.xixu", "Own"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[0] + ".Main";
            info.nonLocalizedLabel = app[1];
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        // appChoices answers with a list, so it is read from host.call directly instead of through
        // call.
        List<Map> apps = (List<Map>) host.call(CONTROL, "phoneHost.appChoices", null).value;
        assertEquals(2, apps.size());
        assertEquals(Map.of("packageName", "com.a.app", "displayName", "x".repeat(120), "launchable", true), apps.get(0));
        assertEquals(Map.of("packageName", "com.b.app", "displayName", "B App", "launchable", true), apps.get(1));
    }

    @Test
    public void beginBindsATaskAndEndReleasesIt() {
        connect();
        Map status = call("phoneTask.begin", task("task-1", LATER));
        assertEquals("task_active", status.get("phase"));
        assertEquals("task-1", status.get("taskId"));
        // Ending with the same scope clears the task id, returns the phase to connected and clears
        // the bridge's active scope.
        status = call("phoneTask.end", scope("task-1"));
        assertNull(status.get("taskId"));
        assertEquals("connected", status.get("phase"));
        assertNull(activity.bridge.activeScope);
    }

    @Test
    public void requestKeysPortsAndPairingCode() {
        // Malformed requests are refused first, before any port or code checks: an extra host key,
        // a pairing request with no code, or an end without the full scope.
        assertEquals("PHONE_REQUEST_INVALID", refused("phoneHost.connect", Map.of("connectPort", 5555, "host", "x")).code);
        assertEquals("PHONE_REQUEST_INVALID", refused("phoneHost.pair", Map.of("pairingPort", 5555)).code);
        assertEquals("PHONE_REQUEST_INVALID", refused("phoneTask.end", Map.of("taskId", "task-1")).code);
        // 65536 is out of the port range, and a string port is refused even though it holds
        // digits.
        assertEquals("CONNECT_PORT_INVALID", refused("phoneHost.connect", Map.of("connectPort", 65536)).code);
        assertEquals("CONNECT_PORT_INVALID", refused("phoneHost.connect", Map.of("connectPort", "5555")).code);
        assertEquals("PAIRING_PORT_INVALID", refused("phoneHost.pair", Map.of("pairingPort", 0, "userEnteredCode", "123456")).code);
        // A five-digit string and a six-digit integer both fail the code check, while a six-digit
        // string passes it.
        assertEquals("PAIRING_CODE_INVALID", refused("phoneHost.pair", Map.of("pairingPort", 5555, "userEnteredCode", "12345")).code);
        assertEquals("PAIRING_CODE_INVALID", refused("phoneHost.pair", Map.of("pairingPort", 5555, "userEnteredCode", 123456)).code);
        // A closed or wrong port is a refused pairing, after the checks pass.
        assertEquals("PHONE_PAIRING_FAILED", refused("phoneHost.pair", Map.of("pairingPort", 5555, "userEnteredCode", "246810")).code);
    }

    @Test
    public void beginAndEndRules() {
        connect();
        call("phoneTask.begin", task("task-1", LATER));
        // A second begin while task-1 is active is refused, and ending with another task's scope
        // is a scope mismatch.
        assertEquals("PHONE_TASK_ALREADY_ACTIVE", refused("phoneTask.begin", task("task-2", LATER)).code);
        assertEquals("PHONE_SCOPE_MISMATCH", refused("phoneTask.end", scope("task-2")).code);
        // A new activity has no task, while the host still holds task-1.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fresh activity's bridge has no scope, so its begin conflicts with the task-1 the
        // host still holds and reports resultKnown false.
        FlutterHost.Reply mismatch = new FlutterHost(second).call(CONTROL, "phoneTask.begin", task("task-2", LATER));
        assertEquals("PHONE_TASK_SCOPE_MISMATCH", mismatch.code);
        assertEquals(Map.of("resultKnown", false), mismatch.details);
        // With the scope cleared but cleanup marked pending, a new begin is blocked by its own
        // error code.
        activity.bridge.activeScope = null;
        activity.bridge.pendingCleanup = true;
        assertEquals("PHONE_TASK_CLEANUP_PENDING", refused("phoneTask.begin", task("task-3", LATER)).code);
    }

    @Test
    public void attachChecksUidSecretAndBinder() {
        // The secret the provider accepts is the one PhoneIdentity returns for this activity.
        String secret = new PhoneIdentity(activity).getOrCreateControlSecret();
        PrivateHost service = new PrivateHost(activity.getApplication());
        // Under the default calling identity the attach is rejected even with the right secret and
        // a live binder.
        assertEquals("PHONE_BOOTSTRAP_REJECTED", attach(secret, service));
        // Setting calling uid 2000 for this thread gets past that check; the finally block resets
        // it so later tests run with the default identity.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(2000).build());
        try {
            assertEquals("PHONE_BOOTSTRAP_SECRET_MISMATCH", attach("0".repeat(64), service));
            // A plain Binder and a killed PrivateHost are both refused as invalid, and neither is
            // left attached before the valid one is accepted.
            assertEquals("PHONE_BOOTSTRAP_BINDER_INVALID", attach(secret, new Binder()));
            PrivateHost dead = new PrivateHost(activity.getApplication());
            dead.kill();
            assertEquals("PHONE_BOOTSTRAP_BINDER_INVALID", attach(secret, dead));
            assertNull(ControlBinderProvider.attachedBinder);
            assertEquals("accepted", attach(secret, service));
            assertSame(service, ControlBinderProvider.attachedBinder);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(null);
        }
    }

    String attach(String secret, IBinder service) {
        // Calls the provider's attach method with the secret and binder as extras, turning a reply
        // into "accepted" or "refused" and a SecurityException into its message, so tests can
        // compare it with error codes.
        Bundle extras = new Bundle();
        extras.putString("secret", secret);
        extras.putBinder("service", service);
        try {
            Bundle reply = activity.getContentResolver().call(Uri.parse("content://xyz.ixdato.xixu.phone.host"), "attach", null, extras);
            return reply.getBoolean("accepted") ? "accepted" : "refused";
        } catch (SecurityException e) {
            return e.getMessage();
        }
    }

    @Test
    public void binderDeathDisconnectsAndLeavesTheTaskUnknown() {
        connect();
        call("phoneTask.begin", task("task-1", LATER));
        // Killing the host's binder detaches it at once; status then reports the disconnect code,
        // and ending the task cannot confirm cleanup, so it fails with resultKnown false.
        PrivateHost.current.kill();
        assertNull(ControlBinderProvider.attachedBinder);
        Map status = call("phoneHost.status", null);
        assertEquals("PHONE_COMPONENT_DISCONNECTED", status.get("errorCode"));
        assertEquals(false, status.get("connected"));
        FlutterHost.Reply end = refused("phoneTask.end", scope("task-1"));
        assertEquals("PHONE_TASK_CLEANUP_UNKNOWN", end.code);
        assertEquals(Map.of("resultKnown", false), end.details);
    }

    @Test
    public void aTaskPausesAtItsExpiry() {
        connect();
        // The task expires 200 ms after begin; the loop polls status and idles the host 50 ms at a
        // time until taskPaused is true, failing after 10 seconds.
        call("phoneTask.begin", task("task-1", System.currentTimeMillis() + 200));
        long end = System.currentTimeMillis() + 10_000;
        while (!Boolean.TRUE.equals(call("phoneHost.status", null).get("taskPaused"))) {
            assertTrue("not paused", System.currentTimeMillis() < end);
            host.idle(50);
        }
    }

    // Device requests, as the tools process sends them through the bridge (frames read from a stream).
    BridgeSession session() {
        // These ids match those that request puts into the stream authorization and the grant, so
        // frames and grants line up with this session.
        ExecutionIntent scope = new ExecutionIntent("stream-1", "task-1", "session-1", 1, 1, "account-1", "grant-1");
        BridgeSession session = new BridgeSession(scope, "/tmp", new Capabilities(false, false, false, false, false, true), "builtinMcp", null, null);
        // Requests are read into this session, which is also made the bridge's active session.
        activity.bridge.activeSession = session;
        return session;
    }

    void request(BridgeSession session, String callId, String tool, String arguments, boolean authorize) throws Exception {
        // The grant carries the task scope, call id, tool, canonical arguments, their hash and an
        // expiry 600000 ms ahead. With authorize true it is first registered for stream-1 through
        // authorizeInvocation; with false the request arrives with no registered grant.
        HashMap<String, Object> grant = new HashMap<>(scope("task-1"));
        grant.put("callId", callId);
        grant.put("tool", tool);
        grant.put("canonicalArgumentsJson", arguments);
        // The hash is taken over the UTF-8 bytes of the same canonical string that goes into the
        // envelope.
        grant.put("argumentsSha256", BridgeSessionStore.sha256Hex(arguments.getBytes(UTF_8)));
        grant.put("expiresAtMs", System.currentTimeMillis() + 600_000L);
        if (authorize) {
            HashMap<String, Object> stream = new HashMap<>(scope("task-1"));
            stream.putAll(Map.of("streamId", "stream-1", "sessionId", "session-1", "workspaceGrantId", "grant-1", "grant", grant));
            call("authorizeInvocation", stream);
        }
        JSONObject envelope = new JSONObject().put("authorization", new JSONObject(grant)).put("tool", tool)
                .put("arguments", new JSONObject(arguments)).put("canonicalArgumentsJson", arguments).put("argumentsSha256", grant.get("argumentsSha256"));
        // The frame uses the session's next inbound sequence number and ends with a newline, and
        // readFrames reads it from an in-memory stream that ends right after it.
        String frame = FrameProtocol.encodeFrame(session.scope, session.nextInboundSeq, "deviceRequest", envelope.toString().getBytes(UTF_8)) + "\n";
        activity.bridge.readFrames(session, new BufferedInputStream(new ByteArrayInputStream(frame.getBytes(UTF_8))));
    }

    static JSONObject result(BridgeSession session) throws Exception {
        // Waits up to ten seconds for the next outbound frame, which must be a deviceResult; on a
        // timeout frame is null and the test fails.
        OutboundFrame frame = (OutboundFrame) session.outbound.poll(10, TimeUnit.SECONDS);
        assertEquals("deviceResult", frame.kind);
        return new JSONObject(new String(frame.payload, UTF_8)).getJSONObject("result");
    }

    @Test
    public void deviceRequestRunsAsAPhoneCall() throws Exception {
        BridgeSession session = session();
        // call-0 is sent before connecting and without authorization, and comes back as text
        // content naming CALL_NOT_AUTHORIZED.
        request(session, "call-0", "phone.status", "{}", false);
        assertEquals("CALL_NOT_AUTHORIZED", result(session).getJSONArray("content").getJSONObject(0).getString("text"));
        connect();
        call("phoneTask.begin", task("task-1", LATER));
        request(session, "call-2", "phone.status", "{}", true);
        JSONObject status = result(session);
        assertFalse(status.toString(), status.getBoolean("isError"));
        assertEquals("task-1", status.getJSONObject("structuredContent").getString("taskId"));
        // Opening a package that the task allows is still refused, with PHONE_INVOCATION_INVALID.
        request(session, "call-3", "phone.open_app", "{\"package\":\"com.example.notes\"}", true);
        assertEquals("PHONE_INVOCATION_INVALID", result(session).getString("errorCode"));
    }

    static boolean started(PendingCall call) {
        // Reads started while holding runState's monitor.
        synchronized (call.runState) {
            return call.runState.started;
        }
    }

    @Test
    public void cancelEndsARunningCommandAndASecondCallIsBusy() throws Exception {
        BridgeSession session = session();
        connect();
        call("phoneTask.begin", task("task-1", LATER));
        // A 30-second sleep keeps call-1 running long enough to test busy and cancel.
        request(session, "call-1", "phone.command", "{\"command\":\"sleep 30\"}", true);
        PendingCall running = (PendingCall) session.pendingCalls.get("call-1");
        // Checks every 10 ms, for up to 10 seconds, until call-1 has started, so the second
        // request meets a running call.
        for (long end = System.currentTimeMillis() + 10_000; !started(running); Thread.sleep(10)) {
            assertTrue("not started", System.currentTimeMillis() < end);
        }
        request(session, "call-2", "phone.status", "{}", true);
        assertEquals("PHONE_CALL_BUSY", result(session).getString("errorCode"));
        // Cancel is accepted but reports resultKnown false, and the running call then posts its
        // own result with the cancelled code.
        assertEquals(Map.of("accepted", true, "resultKnown", false), call("phoneCall.cancel", Map.of("callId", "call-1")));
        assertEquals("PHONE_CALL_CANCELLED", result(session).getString("errorCode"));
    }
}
