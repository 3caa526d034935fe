/*
 * A Parcelable holding five settings values. It is written as one header-framed object with a
 * numbered entry per value, and its CREATOR comes from ParcelCreator with argument 18.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableSettings extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableSettings> CREATOR = new ParcelCreator(18);
    public final boolean enabled;
    public final int retries;
    public final int timeoutMs;
    public final boolean verbose;
    public final int version;

    public ParcelableSettings(int version, boolean enabled, boolean verbose, int retries, int timeoutMs) {
        this.version = version;
        this.enabled = enabled;
        this.verbose = verbose;
        this.retries = retries;
        this.timeoutMs = timeoutMs;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        // The value returned here must be passed to finishObjectHeader after the last field, so
        // the two calls stay paired around all writes.
        int header = ParcelWriter.beginObjectHeader(parcel, 20293);
        // Entries are numbered 1 to 5 in constructor order, each preceded by writeHeader with 4.
        // Booleans are written as ints 1 or 0. Renumbering or reordering changes the written
        // layout.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.verbose ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(this.retries);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.timeoutMs);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
