package unnamed;

/**
 * Packages hidden from the phone host's app choices. The code names no list; the app's own
 * package is the minimum.
 */
public final class AppPolicy {

    public static boolean isExcluded(String packageName) {
        return "xyz.ixdato.xixu".equals(packageName);
    }
}
