/*
 * Null-aware equality and index checks that throw IndexOutOfBoundsException with a message naming
 * the bad value.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Equality and index checks shared by the collection and bridge code.
 */
public final class Checks {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static List singletonList(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * Valid when 0 <= start <= end <= size. With start 2, end 1 and size 5, both indexes are in
     * range, so the message says end is less than start.
     */
    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            // The start index is checked first and then the end index, so the message names only
            // one bad value.
            if (start < 0 || start > size) {
                message = positionIndexMessage(start, size, "start index");
            } else if (end < 0 || end > size) {
                message = positionIndexMessage(end, size, "end index");
            } else {
                message = "end index (" + end + ") must not be less than start index (" + start + ")";
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    public static String positionIndexMessage(int index, int size, String desc) {
        if (index < 0) {
            return desc + " (" + index + ") must not be negative";
        }
        // A negative size is reported only once the index itself is known not to be negative.
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return desc + " (" + index + ") must not be greater than size (" + size + ")";
    }

    public static int checkElementIndex(int index, int size) {
        // The index must lie in 0..size-1, so a size of 0 rejects every index; the index is
        // returned for inline use.
        if (index < 0 || index >= size) {
            String message;
            if (index < 0) {
                message = "index (" + index + ") must not be negative";
            } else if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            } else {
                message = "index (" + index + ") must be less than size (" + size + ")";
            }
            throw new IndexOutOfBoundsException(message);
        }
        return index;
    }
}
