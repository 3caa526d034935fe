/*
 * Checks single platform and plugin classes under Robolectric, one test method per group:
 * play-services parcelables, proxies and listener delivery; system bar appearance and insets;
 * Flutter engine render target, hover, key reply and view helpers; and location, browser,
 * file-saving, key algorithm and number-format plugin pieces. Rec implements many callback
 * interfaces at once and writes each callback as one line in its log, so a test can assert both
 * the order and the content of callbacks with a single list comparison. The helpers read a parcel
 * back as ints, round-trip a parcelable and build a Task with a fixed success flag and result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.location.GnssStatus;
import android.media.Image;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.flutter.plugins.urllauncher.WebViewActivity;
import io.flutter.view.AccessibilityBridge;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Play-services, system bars and insets, Flutter engine pieces and plugins, one test a group. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPiecesTest {
    /**
     * Interface descriptor under which the local accessor binder is attached in the equality
     * check.
     */
    private static final String ACCESSOR = "com.google.android.gms.common.internal.IAccountAccessor";

    /** Records every callback it gets; a success with "oom" runs out of memory. */
    static final class Rec implements MethodResult, KeyEventCallback, ErrorCallback, SaveResultHandler,
            ListenerNotifier, ConnectionWaiter {
        final List<String> log = new ArrayList<>();

        /**
         * Throws OutOfMemoryError for "oom" before logging, which lets the out-of-memory path of
         * DispatchRunnable be driven; every other callback appends exactly one line.
         */
        public void success(Object r) { if ("oom".equals(r)) throw new OutOfMemoryError(); log.add("success " + r); }
        public void error(String code, String message, Object details) { log.add("error " + code + " " + message + " " + details); }
        public void notImplemented() { log.add("notImplemented"); }
        public void onHandled(boolean handled) { log.add("handled " + handled); }
        public void onError(int code) { log.add("onError " + code); }
        public void onSaved(String path) { log.add("saved " + path); }
        /**
         * This String overload logs as saveError, which keeps it apart from the int onError above
         * in the log.
         */
        public void onError(String code, String message) { log.add("saveError " + code + " " + message); }
        public void notifyListener(Object listener) { log.add("notify " + listener); }
        public void onNotifyListenerFailed() { log.add("failed"); }
        public void onConnection(ConnectionInfo info) { log.add("connection " + info.statusCode); }
    }

    /**
     * Bare FlutterActivity subclass so Robolectric can build an activity for the bar tests.
     */
    public static class BarsActivity extends FlutterActivity {
    }

    private static int[] ints(Parcel p) {
        // Reads dataSize/4 ints from position 0, so the 48-byte parcel below gives twelve.
        int[] out = new int[p.dataSize() / 4];
        p.setDataPosition(0);
        for (int i = 0; i < out.length; i++) out[i] = p.readInt();
        return out;
    }

    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        // Writes the value, rewinds to the start, and reads it back through the creator.
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    private static Task task(boolean ok, Object result) {
        // Task with a fixed success flag and result, used to drive onComplete.
        return new Task() {
            public boolean isSuccessful() { return ok; }
            public Object getResult() { return result; }
        };
    }

    @Test
    public void playServices() throws Exception {
        Parcel p = Parcel.obtain();
        new ParcelableSettings(7, true, false, 3, 500).writeToParcel(p, 0);
        // The exact 48-byte layout is pinned as twelve ints in the assertion below.
        assertEquals(48, p.dataSize());
        assertEquals(Arrays.toString(new int[] {0xFFFF4F45, 40, 0x00040001, 7, 0x00040002, 1, 0x00040003, 0,
                0x00040004, 3, 0x00040005, 500}), Arrays.toString(ints(p)));

        // A NamedVersion built with -1 and 5 reads back with 5 in both version fields and equals
        // one built from the name and 5 alone.
        NamedVersion read = roundTrip(new NamedVersion(-1L, "f", 5), NamedVersion.CREATOR);
        assertEquals(5, read.legacyVersion);
        assertEquals(5L, read.version);
        assertEquals(new NamedVersion("f", 5), read);

        // A null binder writes no field 2: field 1 is followed by field 3's header.
        p = Parcel.obtain();
        new ResolveAccountResponse(1, null, new ConnectionInfo(0), true, false).writeToParcel(p, 0);
        assertEquals(0xFFFF0003, ints(p)[4]);
        // Remote binders get separate proxies, compared by identity; a local accessor is shared.
        Binder remote = new Binder();
        assertNotEquals(new ResolveAccountResponse(1, remote, new ConnectionInfo(0), false, false), new ResolveAccountResponse(1, remote, new ConnectionInfo(0), false, false));
        Binder local = new Binder();
        local.attachInterface(new AccountAccessorProxy(local), ACCESSOR);
        // These are equal although their first argument and the first flag differ, so neither
        // takes part in equality when the accessor is local.
        assertEquals(new ResolveAccountResponse(1, local, new ConnectionInfo(0), false, false), new ResolveAccountResponse(2, local, new ConnectionInfo(0), true, false));

        Account account = new Account("me", "type");
        Binder accessor = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Answers only transaction code 2, writing no exception, the int 1 and then the
                // account; any other code returns false. getAccount through the proxy must return
                // an equal Account.
                if (code != 2) return false;
                reply.writeNoException();
                reply.writeInt(1);
                account.writeToParcel(reply, 0);
                return true;
            }
        };
        assertEquals(account, new AccountAccessorProxy(accessor).getAccount());

        // The message names what was sought, what was looked for and what was found; the parcel
        // form appends the parcel's position and size.
        assertEquals("Could not find 'x'. Looked for: [a], but only found: [b].",
                new LookupException("x", new String[] {"a"}, new String[] {"b"}).getMessage());
        assertEquals("m Parcel: pos=0 size=0", new LookupException("m", Parcel.obtain()).getMessage());

        com.google.android.gms.common.internal.BaseGmsClient client = new com.google.android.gms.common.internal.BaseGmsClient() {};
        ConnectionRecord record = new ConnectionRecord(client, 1, null) {
            public void deliver(ConnectionInfo info) {}
            public boolean isValid() { return true; }
        };
        client.callbackProxies.add(record);
        // release clears the record's active reference and also removes it from the client's
        // callbackProxies.
        record.release();
        assertNull(record.active);
        assertTrue(client.callbackProxies.isEmpty());

        // The connection callback runs on the source's handler and reaches the waiter of an equal key.
        Rec rec = new Rec();
        // postTo only queues on the main looper, so nothing is logged until idle runs; the waiter
        // is found under a new CacheKey equal to the stored one.
        GoogleApiManager source = new GoogleApiManager(new Handler(Looper.getMainLooper()));
        source.waiters.put(new CacheKey(null, null, "k"), rec);
        new ToolResult(source, null, new CacheKey(null, null, "k")).postTo(new ConnectionInfo(7));
        assertTrue(rec.log.isEmpty());
        ListenerHolder holder = new ListenerHolder(Looper.getMainLooper(), "L", "tag");
        // ListenerHolder also posts through the looper; once listener is null, the next post
        // reaches onNotifyListenerFailed instead of notifyListener.
        holder.post(rec);
        assertTrue(rec.log.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        holder.listener = null;
        holder.post(rec);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connection 7", "notify L", "failed"), rec.log);
        // A null listener throws NullPointerException with this message, and an empty tag throws
        // IllegalArgumentException.
        assertEquals("Listener must not be null", assertThrows(NullPointerException.class,
                () -> new ListenerHolder(Looper.getMainLooper(), null, "tag")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> new ListenerHolder(Looper.getMainLooper(), "L", ""));
    }

    @Test
    public void systemBarsAndInsets() {
        BarsActivity activity = Robolectric.buildActivity(BarsActivity.class).setup().get();
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        DeviceOwner host = new DeviceOwner("flutter/platform", null);
        SystemBarsController bars = new SystemBarsController(activity, host, activity);

        BarAppearance appearance = new BarAppearance();
        // With style 2 on both bars, both bits 8 and 16 are set; status 0 with navigation 1 leaves
        // only 8; then status 1 clears 8.
        appearance.statusBarStyle = 2;
        appearance.navigationBarStyle = 2;
        bars.applyAppearance(appearance);
        assertEquals(8 | 16, window.getInsetsController().getSystemBarsAppearance() & (8 | 16));
        appearance.statusBarStyle = 0;
        appearance.navigationBarStyle = 1;
        bars.applyAppearance(appearance);
        assertEquals(8, window.getInsetsController().getSystemBarsAppearance() & (8 | 16));
        appearance.statusBarStyle = 1;
        bars.applyAppearance(appearance);
        assertEquals(0, window.getInsetsController().getSystemBarsAppearance() & 8);

        // With immersive off, refresh sets visibility to 1280; with it on, visibility is 0 and
        // style 2 again sets bit 8.
        bars.refresh();
        assertEquals(1280, decor.getSystemUiVisibility());
        appearance.statusBarStyle = 2;
        bars.immersive = true;
        bars.refresh();
        assertEquals(0, decor.getSystemUiVisibility());
        assertEquals(8, window.getInsetsController().getSystemBarsAppearance() & 8);

        // The pre-API-30 helper: light sets 8192 and draws the bar backgrounds, dark clears only 8192.
        window.addFlags(67108864);
        new StatusBarHelper(window).setLightStatusBar(true);
        assertEquals(8192, decor.getSystemUiVisibility() & 8192);
        assertEquals(Integer.MIN_VALUE, window.getAttributes().flags & (Integer.MIN_VALUE | 67108864));
        new StatusBarHelper(window).setLightStatusBar(false);
        assertEquals(0, decor.getSystemUiVisibility() & 8192);
        assertEquals(Integer.MIN_VALUE, window.getAttributes().flags & Integer.MIN_VALUE);

        WindowInsets platform = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build();
        // The compat wrapper reports the platform's top status-bar inset of 24 for type 1.
        WindowInsetsCompatImpl insets = new WindowInsetsCompatImpl(null, platform);
        assertEquals(24, insets.getInsets(1).top);
        // createBottomInsets puts its argument in the bottom edge.
        assertEquals(5, AndroidCompat.createBottomInsets(5).bottom);
    }

    @Test
    public void flutterEnginePieces() throws Exception {
        List<Image> pushed = new ArrayList<>();
        TextureRegistry.ImageTextureEntry entry = new TextureRegistry.ImageTextureEntry() {
            public long id() { return 3; }
            public void pushImage(Image image) { pushed.add(image); }
        };
        // The entry records each pushImage call. A resize to the same size keeps the ImageReader
        // and pushes nothing, a new size pushes one null, release pushes another null, and getId
        // then throws NullPointerException.
        ImageReaderPlatformViewRenderTarget target = new ImageReaderPlatformViewRenderTarget(entry);
        target.resize(10, 20);
        assertNotNull(target.getSurface());
        assertEquals(3, target.getId());
        android.media.ImageReader first = target.imageReader;
        target.resize(10, 20);
        assertSame(first, target.imageReader);
        assertTrue(pushed.isEmpty());
        target.resize(30, 40);
        assertEquals(Arrays.asList((Image) null), pushed);
        target.release();
        assertEquals(Arrays.asList(null, null), pushed);
        assertThrows(NullPointerException.class, target::getId);

        Context context = RuntimeEnvironment.getApplication();
        // Hover returns false with no dispatcher and with a dispatcher that has no bridge; it
        // returns true only once the bridge handles the event.
        FlutterHoverView hover = new FlutterHoverView(context, 1, 1, 0);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 0, 0, 0);
        assertFalse(hover.onHoverEvent(event));
        hover.hoverDispatcher = new HoverAccessibilityDelegate();
        assertFalse(hover.onHoverEvent(event));
        hover.hoverDispatcher.accessibilityBridge = new AccessibilityBridge() {
            @Override
            public boolean onAccessibilityHoverEvent(MotionEvent e, boolean ignore) { return true; }
        };
        assertTrue(hover.onHoverEvent(event));

        Rec rec = new Rec();
        // The outer dispatcher wraps another that wraps rec; handled comes from the JSON, and a
        // null reply or a missing key gives false.
        ChannelDispatcher reply = new ChannelDispatcher(0, new ChannelDispatcher(0, rec));
        reply.onReply(new JSONObject("{\"handled\": true}"));
        reply.onReply(null);
        reply.onReply(new JSONObject());
        assertEquals(Arrays.asList("handled true", "handled false", "handled false"), rec.log);

        // matches accepts instances of the listed class and its subclasses, such as Button, but
        // not a plain View.
        ChannelDispatcher textViews = new ChannelDispatcher(0, new Class[] {TextView.class});
        assertTrue(textViews.matches(new TextView(context)));
        assertTrue(textViews.matches(new Button(context)));
        assertFalse(textViews.matches(new View(context)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText focused = new EditText(activity);
        activity.setContentView(focused);
        assertTrue(focused.requestFocus());
        // Guards accepts the focused EditText and rejects a plain View.
        assertTrue(new Guards(0).accept(focused));
        assertFalse(new Guards(0).accept(new View(context)));
    }

    @Test
    public void plugins() throws Exception {
        NmeaSentenceHolder nmea = new NmeaSentenceHolder();
        NmeaGgaListener gga = new NmeaGgaListener(nmea);
        // An RMC sentence is ignored; a GPGGA sentence and a padded GNGGA sentence are both stored
        // exactly as given, with lastGgaTime set.
        gga.onNmeaMessage("$GPRMC,123519,A", 1);
        assertNull(nmea.lastGgaSentence);
        assertNull(nmea.lastGgaTime);
        gga.onNmeaMessage("$GPGGA,123519,4807.038,N", 2);
        assertEquals("$GPGGA,123519,4807.038,N", nmea.lastGgaSentence);
        assertNotNull(nmea.lastGgaTime);
        gga.onNmeaMessage(" $GNGGA,1 ", 3);
        assertEquals(" $GNGGA,1 ", nmea.lastGgaSentence);

        // Two GPS satellites with only the first used in the fix; delivering the status twice
        // still leaves counts of 2 and 1, so the counts are replaced rather than added to.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 10f, 20f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 30f, 10f, 20f, true, true, false, false, 0f, false, 0f)
                .build();
        SatelliteStatusCallback gnss = new SatelliteStatusCallback(nmea);
        gnss.onSatelliteStatusChanged(status);
        gnss.onSatelliteStatusChanged(status);
        assertEquals(2.0, nmea.satelliteCount, 0);
        assertEquals(1.0, nmea.usedInFixCount, 0);

        Rec rec = new Rec();
        // A failed task and a successful task with no result both log the location-disabled error;
        // a response with states (false, true) gives success true, and one with null states gives
        // success false.
        ChannelDispatcher settings = new ChannelDispatcher(0, new PickerResultHandler(rec));
        settings.onComplete(task(false, null));
        settings.onComplete(task(true, null));
        settings.onComplete(task(true, new LocationSettingsResponse(new LocationSettingsResponse.Settings(new LocationSettingsStates(false, true)))));
        settings.onComplete(task(true, new LocationSettingsResponse(new LocationSettingsResponse.Settings(null))));
        // onFailure on a dispatcher that wraps rec directly logs onError 2.
        new ChannelDispatcher(0, rec).onFailure(new IllegalStateException("no location"));
        String disabled = "error LOCATION_SERVICES_DISABLED Location services are disabled. To receive location "
                + "updates the location services should be enabled. null";
        assertEquals(Arrays.asList(disabled, disabled, "success true", "success false", "onError 2"), rec.log);

        WebViewActivity browser = new WebViewActivity();
        browser.webView = new WebView(RuntimeEnvironment.getApplication());
        WebView.WebViewTransport transport = browser.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // onCreateWindow hands a new child WebView back through the transport in the message; the
        // child's client returns true for a request and loads its URL in the parent webView.
        assertTrue(new NewWindowChromeClient(browser).onCreateWindow(browser.webView, false, true, message));
        WebView child = transport.getWebView();
        assertNotSame(browser.webView, child);
        UrlOverrideClient client = (UrlOverrideClient) shadowOf(child).getWebViewClient();
        // The proxy answers every WebResourceRequest method with the same Uri, so getUrl returns
        // it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse("https://x"));
        assertTrue(client.shouldOverrideUrlLoading(child, request));
        assertEquals("https://x", shadowOf(browser.webView).getLastLoadedUrl());
        // BrowserOptions compare by their flag.
        assertEquals(new BrowserOptions(true), new BrowserOptions(true));
        assertNotEquals(new BrowserOptions(true), new BrowserOptions(false));

        rec.log.clear();
        new DispatchRunnable(2, rec, Uri.parse("file:///t/x")).run();
        new DispatchRunnable(3, rec, new IOException("full")).run();
        new DispatchRunnable(4, new PickerResultHandler(rec), "v").run();
        // The OutOfMemoryError that Rec throws for "oom" is caught inside run and reported as an
        // out_of_memory error instead of escaping.
        new DispatchRunnable(5, new PickerResultHandler(rec), "oom").run();
        assertEquals(Arrays.asList("saved /t/x", "saveError Error while saving file full", "success v",
                "error out_of_memory Selected files are too large to load into memory. null"), rec.log);

        // fromName maps the biometric AES name and the PKCS1 RSA name onto these two algorithms
        // and throws for an unknown name.
        assertSame(KeyAlgorithm.AES_GCM_NoPadding, KeyAlgorithm.fromName("AES_GCM_NoPadding_BIOMETRIC"));
        assertSame(KeyAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding, KeyAlgorithm.fromName("RSA_ECB_PKCS1Padding"));
        assertThrows(IllegalArgumentException.class, () -> KeyAlgorithm.fromName("x"));
        Context context = RuntimeEnvironment.getApplication();
        KeyConfig config = new KeyConfig("k");
        // Each algorithm's spec creates its own wrapper type for the same key config.
        assertTrue(KeyAlgorithm.RSA_ECB_OAEPwithSHA_256andMGF1Padding.spec.create(context, config) instanceof AlternateKeyWrapper);
        assertTrue(KeyAlgorithm.AES_GCM_NoPadding.spec.create(context, config) instanceof DefaultKeyWrapper);
        // checkAuthResult throws ClassCastException when it is given a String.
        assertThrows(ClassCastException.class, () -> BiometricUtils.checkAuthResult("x"));

        // Under Robolectric DecimalFormat is the JDK's, so 2.0 gives "2.0", not Android's "2".
        assertEquals("1.23", NumberFormats.shortFormat.format(1.239));
        assertEquals("12.99", NumberFormats.shortFormat.format(12.999));
        assertEquals(".500000", NumberFormats.preciseFormat.format(0.5));
    }
}
