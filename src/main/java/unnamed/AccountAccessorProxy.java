/*
 * Client-side Binder proxy that asks a remote object for an Account. getAccount writes the
 * interface token, sends transaction code 2 synchronously (flags 0) and reads a typed Account from
 * the reply.
 */
package unnamed;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class AccountAccessorProxy implements IAccountAccessor, IInterface {
    public final IBinder remote;

    public AccountAccessorProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final Account getAccount() throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.common.internal.IAccountAccessor");
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(2, data, reply, 0);
            // readException rethrows an error reported by the remote side before any Account is
            // read; the reply parcel is recycled only after the Account has been read from it.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        Account account = ParcelWriter.readTypedObject(reply, Account.CREATOR);
        reply.recycle();
        return account;
    }
}
