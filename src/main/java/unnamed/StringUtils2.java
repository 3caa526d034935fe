/*
 * Prefix and suffix tests on strings.
 */
package unnamed;

public abstract class StringUtils2 extends StringUtilsBase {
    public static boolean startsWith(String str, String prefix) {
        // getClass throws NullPointerException right away when str is null.
        str.getClass();
        return str.startsWith(prefix);
    }

    public static boolean endsWith(String str, String suffix) {
        str.getClass();
        return str.endsWith(suffix);
    }
}
