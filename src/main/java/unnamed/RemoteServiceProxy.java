/*
 * Gives RemoteService an implementation by passing the binder, descriptor and kind unchanged to
 * RemoteInterfaceProxy.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteServiceProxy extends RemoteInterfaceProxy implements RemoteService {
    public RemoteServiceProxy(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }
}
