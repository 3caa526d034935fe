/*
 * Records one request made against a client: the client, a request code and extras, plus an active
 * flag and a released flag. Subclasses decide whether the record is valid and how a ConnectionInfo
 * is delivered to it. release drops the active value and removes the record from the client's
 * callbackProxies collection.
 */
package unnamed;

import android.os.Bundle;

public abstract class ConnectionRecord {

    /**
     * Set to TRUE when the record is built and to null by release. This class never sets it to
     * FALSE.
     */
    public Boolean active;
    public final com.google.android.gms.common.internal.BaseGmsClient client;
    public final Bundle extras;
    public boolean released;
    public final int requestCode;
    /**
     * Holds the same reference as client. release reaches callbackProxies through this field.
     */
    public final com.google.android.gms.common.internal.BaseGmsClient clientRef;

    public ConnectionRecord(com.google.android.gms.common.internal.BaseGmsClient client, int requestCode, Bundle extras) {
        this.client = client;
        this.clientRef = client;
        this.active = Boolean.TRUE;
        this.released = false;
        this.requestCode = requestCode;
        this.extras = extras;
    }

    /**
     * The lock on this and the lock on clientRef.callbackProxies are taken one after the other and are never
     * held together.
     */
    public final void release() {
        synchronized (this) {
            this.active = null;
        }
        synchronized (this.clientRef.callbackProxies) {
            this.clientRef.callbackProxies.remove(this);
        }
    }

    public abstract void deliver(ConnectionInfo connectionInfo);

    public abstract boolean isValid();
}
