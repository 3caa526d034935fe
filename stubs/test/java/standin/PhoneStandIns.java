// Stands in for the phone's side that Robolectric cannot run: wireless debugging advertises its pairing and connect ports over NSD, and the PrivateHost process runs as the shell user (uid 2000).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNsdManager;

import unnamed.PhoneControl;
import xyz.ixdato.xixu.phone.host.ControlBinderProvider;

public final class PhoneStandIns {
    private static Runnable poller;

    public static void install(Application app) {
        // Each Robolectric test is a new app process on a new phone; statics of the last one go.
        Adb.reset();
        PhoneControl.instance = null;
        ControlBinderProvider.attachedBinder = null;
        PrivateHost.shellIdentity = () -> ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(2000).build());
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        Set<Object> told = new HashSet<>();
        FlutterHost.POLLERS.remove(poller);
        poller = () -> {
            advertise(nsd, told, "_adb-tls-pairing._tcp.", Adb.pairingOpen ? Adb.pairingPort() : 0);
            advertise(nsd, told, "_adb-tls-connect._tcp.", Adb.connectPort());
        };
        FlutterHost.POLLERS.add(poller);
    }

    /** Tells new discovery listeners of the service and resolves it at its port; port 0: the service is gone. */
    private static void advertise(ShadowNsdManager nsd, Set<Object> told, String type, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("adb-standin");
        info.setServiceType(type);
        // The shadow answers null, not an empty list, when it has none.
        List<NsdManager.DiscoveryListener> discovering = nsd.getDiscoveryListeners(type);
        for (NsdManager.DiscoveryListener listener : discovering != null ? discovering : List.<NsdManager.DiscoveryListener>of()) {
            if (port == 0 && told.remove(listener)) {
                listener.onServiceLost(info);
            } else if (port != 0 && told.add(listener)) {
                listener.onServiceFound(info);
            }
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("adb-standin");
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(info);
        for (NsdManager.ResolveListener listener : resolving != null ? resolving : List.<NsdManager.ResolveListener>of()) {
            if (port != 0 && told.add(listener)) {
                listener.onServiceResolved(resolved);
            }
        }
    }
}
