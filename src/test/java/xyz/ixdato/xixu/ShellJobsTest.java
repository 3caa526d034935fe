/*
 * Drives MainActivity under Robolectric through its platform channels: each test calls a method
 * through FlutterHost, checks the reply's kind, value or error code, then reads the intents the
 * activity started from its shadow. Each test gets a new activity and keeps its
 * ShadowPackageManager, through which tests set the install permission, the installed app's signer
 * and the archive info that fake APK files report. Update tests use install, which writes an APK
 * file and hashes either its bytes or other text, giving a matching or a mismatched digest. Picker
 * tests call startActivityForResult directly and inspect the intent that actually starts.
 */
package xyz.ixdato.xixu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import standin.FlutterHost;
import standin.FlutterHost.Reply;
import unnamed.BridgeSessionStore;

/** The shell's jobs through MainActivity's channels: local tools probe, updater, share, authorize, picker. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Channel names for host.call; the local tools channel is written inline in the probe test.
     */
    static final String UPDATER = "xyz.ixdato.xixu/updater", SHARE = "xyz.ixdato.xixu/chat_share", AUTH = "xyz.ixdato.xixu/qisi_auth";
    /**
     * Signer given both to the installed app by ownSigner and to archives, so a passing signer
     * check needs these same bytes on each side.
     */
    static final Signature OWN = new Signature(new byte[]{1, 2, 3});
    MainActivity activity;
    ShadowPackageManager pm;
    FlutterHost host;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
        host = new FlutterHost(activity);
    }

    @Test
    public void probeReportsMissingTermux() {
        // No Termux package is installed in Robolectric's package manager, so the probe must
        // report it missing and not openable.
        Map status = (Map) host.call("xyz.ixdato.xixu/local_tools/control", "probe", null).value;
        assertEquals("termux_missing", status.get("status"));
        assertEquals(false, status.get("canOpen"));
    }

    @Test
    public void canInstallFollowsThePackageManager() {
        // The reply follows the shadow's flag after each change, so canInstall is read at call
        // time rather than kept from an earlier call.
        pm.setCanRequestPackageInstalls(true);
        assertEquals(true, host.call(UPDATER, "canInstall", null).value);
        pm.setCanRequestPackageInstalls(false);
        assertEquals(false, host.call(UPDATER, "canInstall", null).value);
    }

    @Test
    public void currentReportsVersionBuildAndSigner() {
        // Robolectric leaves the app's own package info without signatures, so the signer is set
        // before asking.
        ownSigner();
        Map current = (Map) host.call(UPDATER, "current", null).value;
        assertEquals("1.0.0", current.get("version"));
        assertEquals(1L, current.get("build"));
        // The signer is reported as the SHA-256 hex of the signature bytes, the same form that
        // install's digests use.
        assertEquals(BridgeSessionStore.sha256Hex(OWN.toByteArray()), current.get("signer"));
    }

    @Test
    public void installHandsTheCheckedApkToTheInstaller() throws Exception {
        ownSigner();
        // The right digest, this package, the requested build 8 and the own signer make the reply
        // true and start a VIEW of the APK MIME type.
        assertEquals(true, install(8, archive("xyz.ixdato.xixu", 8, OWN), true).value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The content URI mirrors the cache path updates/8.apk, and reading it back gives the
        // bytes that install wrote.
        assertEquals("content://xyz.ixdato.xixu.updates/updates/8.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("apk 8", read(view.getData()));
    }

    @Test
    public void installRefusesBadRequestsAndMismatchedApks() throws Exception {
        ownSigner();
        String digest = BridgeSessionStore.sha256Hex(new byte[0]);
        // Three malformed requests, each INVALID_UPDATE: a valid digest upper-cased, the digest
        // cut to 63 hex characters, and build 0.
        for (Object[] bad : new Object[][]{{8, digest.toUpperCase()}, {8, digest.substring(1)}, {0, digest}}) {
            assertEquals("INVALID_UPDATE", host.call(UPDATER, "install", Map.of("build", bad[0], "sha256", bad[1])).code);
        }
        // A digest of other text is refused, and the written 8.apk must be gone afterwards rather
        // than left in the cache.
        assertEquals("UPDATE_HASH_MISMATCH", install(8, archive("xyz.ixdato.xixu", 8, OWN), false).code);
        assertFalse(new File(activity.getCacheDir(), "updates/8.apk").exists());
        assertEquals("UPDATE_PACKAGE_MISMATCH", install(8, archive("com.example.other", 8, OWN), true).code);
        assertEquals("UPDATE_BUILD_MISMATCH", install(8, archive("xyz.ixdato.xixu", 9, OWN), true).code);
        // Build 1 matches its own request but equals the installed build that current reports, so
        // it is refused as not newer.
        assertEquals("UPDATE_NOT_NEWER", install(1, archive("xyz.ixdato.xixu", 1, OWN), true).code);
        assertEquals("UPDATE_SIGNER_MISMATCH", install(8, archive("xyz.ixdato.xixu", 8, new Signature(new byte[]{9})), true).code);
        // None of the refused installs may have started the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareTextOffersAServedFile() throws Exception {
        assertEquals("success", host.call(SHARE, "shareText", Map.of("text", "hi")).kind);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND whose stream is a content URI; these typed getParcelableExtra
        // overloads exist from API 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The shared text is served as a file whose name starts with Xixu- under the chat-shares
        // authority, and reading it returns the text.
        assertTrue(uri.toString().startsWith("content://xyz.ixdato.xixu.chat-shares/chat-shares/Xixu-"));
        assertEquals("hi", read(uri));
    }

    @Test
    public void authorizeInQisiStartsTheAuthorizeActivity() {
        assertEquals(true, host.call(AUTH, "authorizeInQisi", authRequest()).value);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result comes back under request code 22609; the state from the request is passed on
        // unchanged as an extra.
        assertEquals(22609, started.requestCode);
        assertEquals("com.aiagent.app.beta", started.intent.getPackage());
        assertEquals("com.aiagent.app.action.AUTHORIZE_XIXU", started.intent.getAction());
        assertEquals("s".repeat(43), started.intent.getStringExtra("state"));
    }

    @Test
    public void rejectsMalformedShareAndAuthorizeRequests() {
        // An empty text is answered with notImplemented, not with an error code.
        assertEquals("notImplemented", host.call(SHARE, "shareText", Map.of("text", "")).kind);
        // Each copy of a valid request breaks one rule: a seventh key, a device id shorter than
        // the 36-character UUID, and a state of 42 characters, one below the 43 that passes.
        Map<String, Object> extraKey = authRequest(), shortId = authRequest(), shortState = authRequest();
        extraKey.put("scope", "chat");
        shortId.put("deviceId", "1-1-1-1-1");
        shortState.put("state", "s".repeat(42));
        for (Map<String, Object> bad : List.of(extraKey, shortId, shortState)) {
            assertEquals("INVALID_REQUEST", host.call(AUTH, "authorizeInQisi", bad).code);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openDocumentGoesToTheSystemPicker() {
        // A wildcard type with a wildcard MIME list goes to com.google.android.documentsui, and
        // the list is removed.
        activity.startActivityForResult(openDocument().putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"*/*"}), 7, null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.documentsui", started.getPackage());
        assertFalse(started.hasExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void pickerFallsBackAndLeavesSpecificTypesAlone() throws Exception {
        ComponentName aosp = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        pm.addActivityIfNotPresent(aosp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(aosp, filter);
        // With checkActivities on, Robolectric fails a start that no registered activity resolves;
        // the Google picker is not registered, so the start is expected to fall back to
        // com.android.documentsui.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.startActivityForResult(openDocument(), 7, null);
        assertEquals("com.android.documentsui", shadowOf(activity).getNextStartedActivity().getPackage());
        shadowOf(activity.getApplication()).checkActivities(false);
        // With a specific type, or below with a specific MIME list, no package is set and the list
        // stays as given.
        activity.startActivityForResult(openDocument().setType("image/*"), 7, null);
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
        activity.startActivityForResult(openDocument().putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain"}), 7, null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getPackage());
        assertArrayEquals(new String[]{"text/plain"}, started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    static Intent openDocument() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    }

    /**
     * Six keys of a well-formed request: a 36-character UUID device id, and a state and a
     * challenge of 43 characters each.
     */
    static Map<String, Object> authRequest() {
        Map<String, Object> request = new HashMap<>();
        request.put("clientId", "xixu.android");
        request.put("redirectUri", "xyz.ixdato.xixu:/oauth/callback");
        request.put("codeChallengeMethod", "S256");
        request.put("deviceId", "123e4567-e89b-12d3-a456-426614174000");
        request.put("state", "s".repeat(43));
        request.put("codeChallenge", "c".repeat(43));
        return request;
    }

    static PackageInfo archive(String packageName, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[]{signer};
        return info;
    }

    /**
     * Sets signatures on Robolectric's mutable package info for this app, so current and install
     * see OWN as the installed signer.
     */
    void ownSigner() {
        pm.getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{OWN};
    }

    /** Puts "apk <build>" at cache/updates/<build>.apk with the archive's info and asks the updater to install it. */
    Reply install(int build, PackageInfo archive, boolean rightDigest) throws Exception {
        File apk = new File(activity.getCacheDir(), "updates/" + build + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), ("apk " + build).getBytes(UTF_8));
        // The archive info is tied to the path, not to the file's bytes, so package, build and
        // signer can be varied freely.
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        // With rightDigest false the digest is of "other", which cannot match "apk <build>".
        String digest = BridgeSessionStore.sha256Hex((rightDigest ? "apk " + build : "other").getBytes(UTF_8));
        return host.call(UPDATER, "install", Map.of("build", build, "sha256", digest));
    }

    String read(Uri uri) throws Exception {
        // Reads through the content resolver, so the provider behind the URI serves the bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
