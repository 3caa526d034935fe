/*
 * Receives NsdManager discovery callbacks for one search and records a resolved service's port in
 * a shared AtomicInteger. It writes 0 when discovery fails to start or the service is lost. Every
 * callback that touches portSlot, except the start failure, first checks that the store's
 * generation still equals the one captured at construction. Callbacks from a discovery that a
 * newer generation has superseded are therefore dropped.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Discovers one service type and keeps its resolved port in portSlot while the store's
 * generation is the one it started with.
 */
public final class NsdListener implements NsdManager.DiscoveryListener {
    public final ControlStateStore store;
    public final AtomicInteger portSlot;
    public final int generation;

    public NsdListener(ControlStateStore store, AtomicInteger portSlot, int generation) {
        this.store = store;
        this.portSlot = portSlot;
        this.generation = generation;
    }

    /**
     * Synchronizes on store so that the generation read is consistent with writers holding the
     * same lock.
     */
    private boolean current() {
        synchronized (store) {
            return store.generation == generation;
        }
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        // Runs without the generation check, so a late start failure clears the port even for an
        // older generation.
        portSlot.set(0);
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo info) {
        if (!current()) {
            return;
        }
        // Each resolve needs its own listener; NsdManager refuses one already registered.
        store.nsdManager.resolveService(info, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Checked again because the generation may have changed while resolution was in
                // progress.
                if (current()) {
                    portSlot.set(serviceInfo.getPort());
                }
            }
        });
    }

    @Override
    public final void onServiceLost(NsdServiceInfo info) {
        // A port is cleared only for the current generation, so a loss reported by an old
        // discovery does not wipe a newer port.
        if (current()) {
            portSlot.set(0);
        }
    }
}
