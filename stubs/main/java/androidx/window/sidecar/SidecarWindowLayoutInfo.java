// Stand-in for the OEM sidecar's androidx.window.sidecar.SidecarWindowLayoutInfo (the window's display features).
package androidx.window.sidecar;

import java.util.List;

public final class SidecarWindowLayoutInfo {
    public List displayFeatures;
}
