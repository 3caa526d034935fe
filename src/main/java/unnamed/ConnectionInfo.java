/*
 * Carries a service connection's status code, compares and hashes by that int alone, and writes it
 * to a Parcel as one header-framed field.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a service connection, as a status code (0 is success).
 */
public final class ConnectionInfo extends ParcelableBase {
    public static final Parcelable.Creator<ConnectionInfo> CREATOR = new ParcelCreator(0);
    public final int statusCode;

    public ConnectionInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof ConnectionInfo && ((ConnectionInfo) obj).statusCode == this.statusCode;
    }

    @Override
    public final int hashCode() {
        return this.statusCode;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header opened here is closed by finishObjectHeader after the field, so every field
        // write must sit between these two calls.
        int header = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.statusCode);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
