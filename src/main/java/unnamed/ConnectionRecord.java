package unnamed;

import android.os.Bundle;

public abstract class ConnectionRecord {

    public Boolean active;
    public final com.google.android.gms.common.internal.a client;
    public final Bundle extras;
    public boolean released;
    public final int requestCode;
    public final com.google.android.gms.common.internal.a clientRef;

    /**
     * client and clientRef always refer to the same object.
     */
    public ConnectionRecord(com.google.android.gms.common.internal.a aVar, int i, Bundle bundle) {
        this.client = aVar;
        Boolean bool = Boolean.TRUE;
        this.clientRef = aVar;
        this.active = bool;
        this.released = false;
        this.requestCode = i;
        this.extras = bundle;
    }

    /**
     * The lock on this and the lock on clientRef.k are taken one after the other and are never
     * held together.
     */
    public final void release() {
        synchronized (this) {
            this.active = null;
        }
        synchronized (this.clientRef.k) {
            this.clientRef.k.remove(this);
        }
    }

    public abstract void deliver(ConnectionInfo connectionInfo);

    public abstract boolean isValid();
}
