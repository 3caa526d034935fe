/*
 * Hosts the Flutter UI, wires its method and event channels when created, and handles two platform
 * callbacks. The bridge created in onCreate is shared with onRequestPermissionsResult, which turns
 * one permission request's outcome into an event posted through that bridge and ignores the
 * outcome if the bridge is not yet set. startActivityForResult sends only a generic
 * open-any-document request to the system document picker packages first, and passes every other
 * intent through unchanged.
 */
package xyz.ixdato.xixu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;

import unnamed.ActivityContext;
import unnamed.ChannelDispatcher;
import unnamed.ChatShareAuthHandler;
import unnamed.Checks;
import unnamed.MethodChannel;
import unnamed.DispatchRunnable;
import unnamed.FlutterActivity;
import unnamed.ListUtils;
import unnamed.LocalToolsBridge;
import unnamed.MapUtils;
import unnamed.Pair;
import unnamed.Session;

public final class MainActivity extends FlutterActivity {
    public static final int defaultValue = 0;

    public final int authorizeRequestCode = 22609;

    public LocalToolsBridge bridge;

    public ActivityContext launcher;

    public Session session;

    /**
     * Returns the value only when it is a String, so a missing key, a null value or a non-String
     * such as Integer 5 all yield "".
     */
    public static final String getStringOrEmpty(Map<String, ? extends Object> map, String key) {
        Object it = map.get(key);
        String value = null;
        if (it instanceof String) {
            value = (String) it;
        }
        return value == null ? "" : value;
    }

    /**
     * Creates the parts behind the Dart side's channels; the activity itself is their messenger.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity fills both constructor arguments; the bridge's control channel then
        // dispatches through a ChannelDispatcher of kind 1, and the bridge itself serves the event
        // stream.
        bridge = new LocalToolsBridge(this, this);
        bridge.controlChannel.setMethodCallHandler(new ChannelDispatcher(1, bridge));
        bridge.eventChannel.setStreamHandler(bridge);
        // The single-thread executor runs the launcher's submitted tasks one at a time, in
        // submission order.
        launcher = new ActivityContext(this, Executors.newSingleThreadExecutor());
        new MethodChannel(this, "xyz.ixdato.xixu/updater").setMethodCallHandler(new ChannelDispatcher(0, launcher));
        // One channel per handler kind: each kind answers only its own method.
        new MethodChannel(this, "xyz.ixdato.xixu/chat_share").setMethodCallHandler(new ChatShareAuthHandler(this, 0));
        new MethodChannel(this, "xyz.ixdato.xixu/qisi_auth").setMethodCallHandler(new ChatShareAuthHandler(this, 1));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocalToolsBridge bridgeInstance = this.bridge;
        // Only request code 22604 is handled, and only once onCreate has set the bridge; every
        // other result goes to super alone.
        if (bridgeInstance != null && requestCode == 22604) {
            bridgeInstance.permissionRequestPending = false;
            Pair[] pairArr = new Pair[2];
            pairArr[0] = new Pair("event", "permissionResult");
            // An empty grantResults counts as not granted, and only the value 0
            // (PERMISSION_GRANTED) counts as granted: {0} gives true, {-1} gives false, {} gives
            // false.
            Integer num = grantResults.length == 0 ? null : grantResults[0];
            boolean granted = false;
            if (num != null) {
                if (num.intValue() == 0) {
                    granted = true;
                }
            }
            pairArr[1] = new Pair("granted", Boolean.valueOf(granted));
            Map params = MapUtils.mapOf(pairArr);
            // The event map is posted to the bridge's mainHandler rather than delivered inline.
            bridgeInstance.mainHandler.post(new DispatchRunnable(11, bridgeInstance, params));
        }
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        String action = intent.getAction();
        if (Checks.areEqual(action, "android.intent.action.OPEN_DOCUMENT")) {
            String type = intent.getType();
            if (Checks.areEqual(type, "*/*") && intent.hasCategory("android.intent.category.OPENABLE") && intent.getComponent() == null && intent.getPackage() == null) {
                String[] mimeTypes = intent.getStringArrayExtra("android.intent.extra.MIME_TYPES");
                if (mimeTypes == null || Arrays.equals(mimeTypes, new String[]{"*/*"})) {
                    Intent fallback = new Intent(intent);
                    fallback.removeExtra("android.intent.extra.MIME_TYPES");
                    // Prefer the system document picker before letting the chooser decide.
                    for (String packageName : ListUtils.listOf(new String[]{"com.google.android.documentsui", "com.android.documentsui"})) {
                        try {
                            // Each attempt pins a fresh copy to one package;
                            // ActivityNotFoundException means that package is not installed or
                            // cannot handle it, so the next one is tried.
                            super.startActivityForResult(new Intent(fallback).setPackage(packageName), requestCode, options);
                            return;
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                    // If neither package accepts the intent, the unpinned copy lets the system
                    // resolve it.
                    super.startActivityForResult(fallback, requestCode, options);
                    return;
                }
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }
}
