/*
 * Final proxy that passes a remote IBinder, its descriptor and a kind to RemoteInterfaceProxy and
 * exposes them as BinderInterface.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteBinderStub extends RemoteInterfaceProxy implements BinderInterface {
    public RemoteBinderStub(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }
}
