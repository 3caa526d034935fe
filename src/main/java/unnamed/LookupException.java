/*
 * Unchecked exception for failed lookups and parcel read errors. The first constructor lists the
 * searched and found names: ("a", [x], [y]) gives "Could not find 'a'. Looked for: [x], but only
 * found: [y]."; the Parcel form appends the parcel's current position and total size.
 */
package unnamed;

import android.os.Parcel;

import java.util.Arrays;

public final class LookupException extends RuntimeException {
    public LookupException(String str, String[] strArr, String[] strArr2) {
        super("Could not find '" + str + "'. Looked for: " + Arrays.toString(strArr) + ", but only found: " + Arrays.toString(strArr2) + ".");
    }

    public LookupException(String str, Parcel parcel) {
        super(str + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }

    public LookupException() {
    }

    public LookupException(String str) {
        super(str);
    }

    public LookupException(String str, Throwable th) {
        super(str, th);
    }

    public LookupException(Throwable th) {
        super(th);
    }
}
