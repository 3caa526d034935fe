/*
 * Gathers several helpers: light-bar setters that do nothing unless overridden, writers for the
 * safe-parcel field layout that ParcelCreator reads, a mapping from Java class names to Kotlin
 * simple names, and a deep comparison of JSON argument objects. The variable-size writers reserve
 * a size slot with beginObjectHeader, write the value, then patch the slot with
 * finishObjectHeader. They write nothing at all for a null value, so the reader sees that field as
 * absent and uses its default.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the light-bars helpers (no-op by default), and the holder of the safe-parcel writers,
 * Kotlin class naming and the grant's JSON argument comparison.
 */
public class ParcelWriter {

    /**
     * Empty here; only a subclass gives these setters an effect.
     */
    public void setLightStatusBar(boolean isLight) {
    }

    public void setLightNavigationBar(boolean isLight) {
    }

    /** Writes a variable-length field header with a size placeholder; returns where the data starts. */
    public static int beginObjectHeader(Parcel parcel, int id) {
        // The all-ones top half tells the reader that the size is in the next int, and the 0
        // written next is a placeholder for it.
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        // The returned position is just after the placeholder, and finishObjectHeader relies on
        // that.
        return parcel.dataPosition();
    }

    /** Fills in the size placeholder written by beginObjectHeader. */
    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start - 4 is the placeholder written just before start, so start 108 and end 120 writes
        // 12 at 104 and then moves back to 120 to continue.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static void writeHeader(Parcel parcel, int id, int size) {
        // A size of 0xFFFF or more cannot fit the 16-bit half, and 0xFFFF itself would read as the
        // long-form marker, so both use the two-int form; id 2 with size 4 packs to 0x00040002.
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginObjectHeader(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder value) {
        if (value == null) {
            return;
        }
        int start = beginObjectHeader(parcel, id);
        parcel.writeStrongBinder(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginObjectHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, start);
    }

    public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        // A leading 0 marks null; any other int means the object's fields follow.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static String identityHash(Object value) {
        // Uses the identity hash, so an overridden hashCode does not affect the hex text.
        return Integer.toHexString(System.identityHashCode(value));
    }

    /** Kotlin's simple name for a Java class name, or null when Kotlin keeps the Java one. */
    public static String kotlinNameOf(String javaName) {
        // Primitive names and their boxed classes map to the same Kotlin name.
        switch (javaName) {
            case "boolean", "java.lang.Boolean":
                return "Boolean";
            case "char", "java.lang.Character":
                return "Char";
            case "byte", "java.lang.Byte":
                return "Byte";
            case "short", "java.lang.Short":
                return "Short";
            case "int", "java.lang.Integer":
                return "Int";
            case "float", "java.lang.Float":
                return "Float";
            case "long", "java.lang.Long":
                return "Long";
            case "double", "java.lang.Double":
                return "Double";
            case "java.lang.Object":
                return "Any";
            case "java.util.Map$Entry":
                return "Entry";
            case "java.lang.String", "java.lang.CharSequence", "java.lang.Throwable", "java.lang.Cloneable",
                    "java.lang.Number", "java.lang.Comparable", "java.lang.Enum", "java.lang.annotation.Annotation",
                    "java.lang.Iterable", "java.util.Iterator", "java.util.Collection", "java.util.List",
                    "java.util.Set", "java.util.ListIterator", "java.util.Map":
                return javaName.substring(javaName.lastIndexOf('.') + 1);
            default:
                break;
        }
        // A class registered in ClassReference.indexByClass maps to Function followed by its
        // stored value, so a value of 2 gives Function2.
        for (Object item : ClassReference.indexByClass.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            if (((Class) entry.getKey()).getName().equals(javaName)) {
                return "Function" + entry.getValue();
            }
        }
        // Names ending in CompanionObject become Companion; any other unmatched name returns null.
        return javaName.endsWith("CompanionObject") ? "Companion" : null;
    }

    /**
     * Deep JSON equality: same keys, arrays element-wise, NULL only with NULL, numbers by value
     * (org.json may give Integer, Long or Double for one literal), anything else by equals.
     */
    public static boolean argumentsMatch(JSONObject canonical, JSONObject args) {
        // Equal sizes, plus every canonical key present in args with a matching value, means both
        // objects have the same key set.
        if (canonical.length() != args.length()) {
            return false;
        }
        Iterator<String> keys = canonical.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // has is checked first because opt returns null for a missing key rather than failing.
            if (!args.has(key) || !jsonValuesMatch(canonical.opt(key), args.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonValuesMatch(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            // Nested objects recurse through the same size and key checks.
            return argumentsMatch((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray arrayA = (JSONArray) a;
            JSONArray arrayB = (JSONArray) b;
            if (arrayA.length() != arrayB.length()) {
                return false;
            }
            for (int i = 0; i < arrayA.length(); i++) {
                if (!jsonValuesMatch(arrayA.opt(i), arrayB.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Compared as BigDecimal parsed from toString, so 1, 1L and 1.0 match, since compareTo
            // ignores scale where equals would not.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Strings, booleans and JSONObject.NULL end up here, so NULL equals only NULL, and
        // mismatched kinds such as an object against an array compare false.
        return a.equals(b);
    }
}
