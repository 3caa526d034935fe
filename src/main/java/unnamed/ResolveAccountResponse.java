package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResolveAccountResponse extends ParcelableBase {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ParcelCreator(9);
    public final int e;
    public final IBinder f;
    public final ConnectionInfo g;
    public final boolean h;
    public final boolean i;

    public ResolveAccountResponse(int e, IBinder f, ConnectionInfo g, boolean h, boolean i) {
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolveAccountResponse)) {
            return false;
        }
        ResolveAccountResponse other = (ResolveAccountResponse) obj;
        // Only g and the account accessors are compared; e, h and i are ignored.
        if (!this.g.equals(other.g)) {
            return false;
        }
        IBinder iBinder = this.f;
        IAccountAccessor accessor = null;
        if (iBinder != null) {
            // In the same process the local object is used directly; otherwise the binder is
            // wrapped in an AccountAccessorProxy. A null binder gives a null accessor.
            IInterface local = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            accessor = local instanceof IAccountAccessor ? (IAccountAccessor) local : new AccountAccessorProxy(iBinder);
        }
        IBinder otherBinder = other.f;
        IAccountAccessor otherAccessor = null;
        if (otherBinder != null) {
            IInterface local = otherBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            otherAccessor = local instanceof IAccountAccessor ? (IAccountAccessor) local : new AccountAccessorProxy(otherBinder);
        }
        return Checks.areEqual(accessor, otherAccessor);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The value returned by beginObjectHeader must be handed to finishObjectHeader after the last
        // field.
        int header = ParcelWriter.beginObjectHeader(dest, 20293);
        int version = this.e;
        // Numbers 1 to 5 follow the fields e, f, g, h and i in order; booleans are written as int
        // 1 or 0.
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(version);
        ParcelWriter.writeIBinder(dest, 2, this.f);
        ParcelWriter.writeParcelable(dest, 3, this.g, flags);
        boolean fourth = this.h;
        ParcelWriter.writeHeader(dest, 4, 4);
        dest.writeInt(fourth ? 1 : 0);
        boolean fifth = this.i;
        ParcelWriter.writeHeader(dest, 5, 4);
        dest.writeInt(fifth ? 1 : 0);
        ParcelWriter.finishObjectHeader(dest, header);
    }
}
