// Stand-in for the OEM sidecar's androidx.window.sidecar.SidecarDeviceState (the device posture).
package androidx.window.sidecar;

public final class SidecarDeviceState {
    public int posture;
}
