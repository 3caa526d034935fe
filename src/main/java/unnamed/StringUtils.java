package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Kotlin string helpers the app's code calls.
 */
public final class StringUtils {

    /** The text after the first delimiter, or the whole string when the delimiter is absent. */
    public static String substringAfter(String s, String delimiter) {
        int index = s.indexOf(delimiter);
        return index == -1 ? s : s.substring(index + delimiter.length());
    }

    /** The mask marks the defaulted startIndex and ignoreCase arguments, so it searches the whole string. */
    public static int lastIndexOf(String s, char c, int mask) {
        return s.lastIndexOf(c);
    }

    public static boolean containsChar(String s, char c) {
        return s.indexOf(c) >= 0;
    }

    public static boolean contains(String s, String other) {
        return s.indexOf(other) >= 0;
    }

    /** Splits on any of the delimiters, keeping every empty piece, leading and trailing ones too. */
    public static List<String> split(String s, char... delimiters) {
        ArrayList<String> pieces = new ArrayList<>();
        // Each match of a delimiter is Pair(index, 1); the sequence yields the ranges between them.
        Iterator ranges = new NamedSequence(s, (input, from) -> {
            for (int i = (Integer) from; i < s.length(); i++) {
                if (new String(delimiters).indexOf(s.charAt(i)) >= 0) return new Pair(i, 1);
            }
            return null;
        }).iterator();
        while (ranges.hasNext()) {
            Pair range = (Pair) ranges.next();
            pieces.add(s.substring((Integer) range.first, (Integer) range.second));
        }
        return pieces;
    }
}
