package unnamed;

import android.util.Log;

public final class ErrorReporter {

    /** Logs the code and returns; the caller goes on. */
    public static void report(String code) {
        Log.w("ErrorReporter", code);
    }
}
