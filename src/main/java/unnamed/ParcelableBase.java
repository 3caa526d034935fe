package unnamed;

import android.os.Parcelable;

/**
 * Base of the safe-parcel objects: none of them writes file descriptors.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
