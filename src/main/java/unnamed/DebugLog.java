/*
 * Writes to Android's log under one fixed tag.
 */
package unnamed;

import android.util.Log;

/**
 * Debug logging that writes only while FeatureFlags.LOGGING_ENABLED is set.
 */
public final class DebugLog {
    private static final String TAG = "BelneNex";

    private DebugLog() {
    }

    /**
     * log, debug and print all forward to d, so they write at debug level.
     */
    public static void log(String msg) {
        d(msg);
    }

    public static void d(String msg) {
        if (FeatureFlags.LOGGING_ENABLED)
            Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void print(String msg) {
        d(msg);
    }

    public static void info(String msg) {
        if (FeatureFlags.LOGGING_ENABLED)
            Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        if (FeatureFlags.LOGGING_ENABLED)
            Log.e(TAG, String.valueOf(msg));
    }
}
