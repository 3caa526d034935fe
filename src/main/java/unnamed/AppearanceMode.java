package unnamed;

/**
 * Unboxed enums as ints (value = ordinal + 1): the system bar appearance, and geolocator's error
 * codes (1 ACTIVITY_MISSING ... 7 PERMISSION_REQUEST_IN_PROGRESS).
 */
public final class AppearanceMode {
    private static final String[] CODES = {"ACTIVITY_MISSING", "ERROR_WHILE_ACQUIRING_POSITION",
            "LOCATION_SERVICES_DISABLED", "LOCATION_SUBSCRIPTION_INACTIVE", "PERMISSION_DEFINITIONS_NOT_FOUND",
            "PERMISSION_DENIED", "PERMISSION_REQUEST_IN_PROGRESS"};

    /** 0 stands for a null enum, so it throws. */
    public static int ordinalOf(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }

    public static String errorCode(int value) {
        return CODES[ordinalOf(value)];
    }

    /** Only LOCATION_SERVICES_DISABLED (3) is raised here; other values give their code. */
    public static String errorMessage(int value) {
        if (value == 3) {
            return "Location services are disabled. To receive location updates the location services should be enabled.";
        }
        return errorCode(value);
    }
}
