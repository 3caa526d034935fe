/*
 * Runs one of five bridge actions, chosen by the integer code fixed at construction, when call()
 * is invoked. Code 0 collects launcher activities into a list of maps ordered by package name.
 * Code 1 starts two network service discovery listeners for the wireless-debugging pairing and
 * connect services, but only when the state store holds no listeners. Codes 2 and 3 close the
 * state store or disconnect, and code 4 lazily builds the process-wide PhoneControl. Codes 1, 2, 3
 * and any unknown code return a status map read from the bridge's current PhoneControl.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.nsd.NsdManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdbTaskRunner implements Callable {
    /**
     * Selects the branch of call(): 0 lists apps, 1 starts discovery, 2 closes the store, 3
     * disconnects, 4 creates PhoneControl, and any other value only reads the status.
     */
    public final int action;
    public final LocalToolsBridge service;

    public AdbTaskRunner(LocalToolsBridge service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override // unnamed.Callable
    public final Object call() {
        List apps;
        LocalToolsBridge localToolsBridge = this.service;
        switch (this.action) {
            case 0:
                // Lists launchable apps, sorted by package name.
                PhoneControl currentBridge2 = localToolsBridge.currentBridge();
                List queryIntentActivities = currentBridge2.context.getPackageManager().queryIntentActivities(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER"), 0);
                // Keying by package name keeps the result sorted, and putIfAbsent keeps only the
                // first activity seen for a package that has several launcher entries.
                TreeMap treeMap = new TreeMap();
                Iterator it = queryIntentActivities.iterator();
                while (it.hasNext()) {
                    ResolveInfo resolveInfo = (ResolveInfo) it.next();
                    if (resolveInfo != null) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        if (activityInfo != null) {
                            String packageName = activityInfo.packageName;
                            // The pattern needs at least two dot-separated segments of letters,
                            // digits or underscores, so com.example passes and a name without a
                            // dot fails; packages the policy excludes are dropped.
                            if (packageName != null && packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+") && !AppPolicy.isExcluded(packageName)) {
                                CharSequence charSequence = packageName;
                                try {
                                    // Label loading may throw, and the package name then stays as
                                    // the display name.
                                    charSequence = resolveInfo.loadLabel(currentBridge2.context.getPackageManager());
                                } catch (Exception unused3) {
                                }
                                // Line breaks and tabs become spaces and the ends are trimmed, so
                                // a label of "My\nApp " becomes "My App"; longer names are then
                                // cut to 120 characters.
                                String displayName = charSequence == null ? packageName : charSequence.toString().replaceAll("[\\r\\n\\t]", " ").trim();
                                if (displayName.length() > 120) {
                                    displayName = displayName.substring(0, 120);
                                }
                                treeMap.putIfAbsent(packageName, new StringPair(packageName, displayName));
                                // The loop stops once 300 distinct packages are stored, so which
                                // packages survive depends on query order rather than on the
                                // sorted order.
                                if (treeMap.size() >= 300) {
                                    break;
                                }
                            }
                        }
                    }
                }
                apps = Collections.unmodifiableList(new ArrayList(treeMap.values()));
                ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(apps));
                Iterator it2 = apps.iterator();
                while (it2.hasNext()) {
                    StringPair stringPair = (StringPair) it2.next();
                    // Each entry becomes a map with packageName, displayName and a launchable flag
                    // that is always true here.
                    arrayList.add(MapUtils.mapOf(new Pair[]{new Pair("packageName", stringPair.first), new Pair("displayName", stringPair.second), new Pair("launchable", Boolean.TRUE)}));
                }
                return arrayList;
            case 1:
                // Starts NSD discovery of wireless-debugging services once, then reports status.
                PhoneControl currentBridge = localToolsBridge.currentBridge();
                // Discovery runs only on API level 30 or later; older devices go straight to the
                // status report.
                if (Build.VERSION.SDK_INT >= 30) {
                    ControlStateStore controlStateStore = currentBridge.stateStore;
                    // Holding the store's lock makes the empty check and both adds one step, so
                    // concurrent calls cannot register a second pair of listeners.
                    synchronized (controlStateStore) {
                        if (controlStateStore.listeners.isEmpty()) {
                            AtomicInteger pairingPort = controlStateStore.pairingPort;
                            // Each listener receives the port counter it updates and the store's
                            // current generation.
                            NsdListener nsdListener = new NsdListener(controlStateStore, pairingPort, controlStateStore.generation);
                            controlStateStore.listeners.add(nsdListener);
                            try {
                                controlStateStore.nsdManager.discoverServices("_adb-tls-pairing._tcp.", NsdManager.PROTOCOL_DNS_SD, nsdListener);
                            } catch (Exception unused) {
                                // A failed start resets the pairing port to 0; the connect
                                // listener below is still attempted.
                                pairingPort.set(0);
                            }
                            AtomicInteger connectPort = controlStateStore.connectPort;
                            NsdListener nsdListener2 = new NsdListener(controlStateStore, connectPort, controlStateStore.generation);
                            controlStateStore.listeners.add(nsdListener2);
                            try {
                                controlStateStore.nsdManager.discoverServices("_adb-tls-connect._tcp.", NsdManager.PROTOCOL_DNS_SD, nsdListener2);
                            } catch (Exception unused2) {
                                connectPort.set(0);
                            }
                        }
                    }
                }
                return LocalToolsBridge.toStatusMap(localToolsBridge.currentBridge().buildStatus());
            case 2:
                localToolsBridge.currentBridge().stateStore.close();
                return LocalToolsBridge.toStatusMap(localToolsBridge.currentBridge().buildStatus());
            case 3:
                return LocalToolsBridge.toStatusMap(localToolsBridge.currentBridge().disconnect());
            case 4:
                // Lazily creates the shared PhoneControl from the application context.
                Context applicationContext = localToolsBridge.activity.getApplicationContext();
                PhoneControl phoneControl;
                if (applicationContext != null) {
                    // Under the class lock the first caller creates the instance and every later
                    // call returns that same object.
                    synchronized (PhoneControl.class) {
                        if (PhoneControl.instance == null) {
                            PhoneControl.instance = new PhoneControl(applicationContext.getApplicationContext());
                        }
                        phoneControl = PhoneControl.instance;
                    }
                } else {
                    // Without an application context the failure is reported and null is returned.
                    ErrorReporter.report("PHONE_CONTEXT_REQUIRED");
                    phoneControl = null;
                }
                return phoneControl;
            default:
                return LocalToolsBridge.toStatusMap(localToolsBridge.currentBridge().buildStatus());
        }
    }
}
