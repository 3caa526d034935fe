/*
 * Rebuilds one of four parcelable classes from a Parcel, with kind choosing which, for use as a
 * Parcelable CREATOR. createFromParcel checks the object header and collects field values by id
 * into a six-slot array until the object's end. It then passes those values to the chosen
 * constructor. newArray makes a typed array for the same kind.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the safe-parcel layout that the writers build with ParcelWriter: an object header
 * (0xFFFF0000 | 20293, then the length), then fields as header (size << 16 | id, or
 * 0xFFFF0000 | id followed by the size) and value. The kind picks the class: 0 ConnectionInfo,
 * 9 ResolveAccountResponse, 18 ParcelableSettings, 22 NamedVersion. Unknown field ids are skipped.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    private static int size(Parcel parcel, int header) {
        // When the top 16 bits are all set, the size follows in the next int; otherwise the top 16
        // bits are the size, so header 0x00040001 is field 1 with size 4.
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
    }

    private static int intAt(Object[] fields, int id, int fallback) {
        // An absent field yields the fallback, so omitted int fields read as 0 in every
        // constructor call below.
        return fields[id] == null ? fallback : (Integer) fields[id];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new LookupException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int length = size(parcel, header);
        // end counts from the position just after the length, so the loop stops at the object's
        // last byte.
        int end = parcel.dataPosition() + length;
        Object[] fields = new Object[6];
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            int id = field & 0xFFFF;
            int size = size(parcel, field);
            int start = parcel.dataPosition();
            // Ids of 6 or more have no slot; they are skipped by their size alone.
            if (id < fields.length) {
                // The value type depends on kind and id: strings, longs, binders and nested
                // ConnectionInfo where listed, and int for everything else.
                fields[id] = kind == 22 && id == 1 ? parcel.readString()
                        : kind == 22 && id == 3 ? (Object) parcel.readLong()
                        : kind == 9 && id == 2 ? parcel.readStrongBinder()
                        : kind == 9 && id == 3 ? ConnectionInfo.CREATOR.createFromParcel(parcel)
                        : (Object) parcel.readInt();
            }
            // Jumping to start + size skips any bytes the reader did not consume, which keeps the
            // next header aligned.
            parcel.setDataPosition(start + size);
        }
        // A field whose declared size runs past end leaves the position beyond end, and that is
        // rejected here.
        if (parcel.dataPosition() != end) {
            throw new LookupException("Overread allowed size end=" + end, parcel);
        }
        switch (kind) {
            case 0:
                return new ConnectionInfo(intAt(fields, 1, 0));
            case 9:
                return new ResolveAccountResponse(intAt(fields, 1, 0), (IBinder) fields[2], (ConnectionInfo) fields[3], intAt(fields, 4, 0) != 0, intAt(fields, 5, 0) != 0);
            case 18:
                return new ParcelableSettings(intAt(fields, 1, 0), intAt(fields, 2, 0) != 0, intAt(fields, 3, 0) != 0, intAt(fields, 4, 0), intAt(fields, 5, 0));
            default:
                // Any kind other than 0, 9 or 18 builds a NamedVersion, and a missing field 3
                // becomes -1.
                return new NamedVersion(fields[3] == null ? -1L : (Long) fields[3], (String) fields[1], intAt(fields, 2, 0));
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new ConnectionInfo[size];
            case 9:
                return new ResolveAccountResponse[size];
            case 18:
                return new ParcelableSettings[size];
            default:
                return new NamedVersion[size];
        }
    }
}
