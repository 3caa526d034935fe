package unnamed;

import android.content.pm.PackageInfo;

public final class VersionCompat {

    /** API 28 and up. */
    public static long longVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }
}
