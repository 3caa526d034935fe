package unnamed;

import android.net.nsd.NsdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * NSD discovery of the phone's wireless-debugging services. The list and generation are guarded
 * by this object; the two counters hold the discovered pairing and connect ports (0 = none).
 */
public final class ControlStateStore {
    public final List<NsdListener> listeners = new ArrayList<>();
    public final AtomicInteger pairingPort = new AtomicInteger();
    public final AtomicInteger connectPort = new AtomicInteger();
    public int generation;
    public final NsdManager nsdManager;

    public ControlStateStore(NsdManager nsdManager) {
        this.nsdManager = nsdManager;
    }

    /**
     * Stops every discovery; a new generation makes late callbacks of the old listeners no-ops.
     */
    public final synchronized void close() {
        generation++;
        for (NsdListener listener : listeners) {
            try {
                nsdManager.stopServiceDiscovery(listener);
            } catch (Exception ignored) {
                // A listener whose discovery failed to start is not registered.
            }
        }
        listeners.clear();
        pairingPort.set(0);
        connectPort.set(0);
    }
}
