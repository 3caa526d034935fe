package unnamed;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of the binder proxies: holds the remote binder and its interface descriptor.
 */
public class RemoteInterfaceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public RemoteInterfaceProxy(IBinder remote, String descriptor, int kind) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
