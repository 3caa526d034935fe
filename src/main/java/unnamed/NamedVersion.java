package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class NamedVersion extends ParcelableBase {
    public static final Parcelable.Creator<NamedVersion> CREATOR = new ParcelCreator(22);

    public final String name;

    /**
     * Set to -1 when built from name and version alone.
     */
    public final int legacyVersion;

    public final long version;

    public NamedVersion(String str, long version) {
        this.name = str;
        this.legacyVersion = -1;
        this.version = version;
    }

    public final long getVersion() {
        long version = this.version;
        // A version of -1 means unset and falls back to legacyVersion; if both are -1 the result
        // is -1.
        return version == -1 ? this.legacyVersion : version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof NamedVersion)) {
            return false;
        }
        NamedVersion other = (NamedVersion) obj;
        String str = other.name;
        String str2 = this.name;
        // Compares resolved versions, so version -1 with legacyVersion 5 equals version 5 with any
        // legacyVersion. hashCode uses the same value to stay consistent.
        return ((str2 != null && str2.equals(str)) || (str2 == null && str == null)) && getVersion() == other.getVersion();
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.name, Long.valueOf(getVersion())});
    }

    @Override
    public final String toString() {
        DeviceOwner deviceOwner = new DeviceOwner(this);
        deviceOwner.add(this.name, "name");
        deviceOwner.add(Long.valueOf(getVersion()), "version");
        return deviceOwner.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, this.name);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.legacyVersion);
        // Field 3 holds the resolved version, not the raw field, so an unset version is written as
        // the legacy one.
        long currentVersion = getVersion();
        ParcelWriter.writeHeader(parcel, 3, 8);
        parcel.writeLong(currentVersion);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    public NamedVersion(long version, String name, int legacyVersion) {
        this.name = name;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }
}
