/*
 * Reads the platform's loggable flags for the COUI tag once, when the class loads, and offers an
 * error method that writes through android.util.Log.
 */
package app.log;

import android.util.Log;

public abstract class CouiLog {
    /**
     * Set to Log.INFO in the static block, whatever the tag checks return; error compares it
     * against Log.ERROR.
     */
    public static final int logLevel;
    public static final boolean debugEnabled;
    public static final boolean infoEnabled;
    public static final boolean errorEnabled;

    static {
        Log.isLoggable("COUI", Log.VERBOSE);
        debugEnabled = Log.isLoggable("COUI", Log.DEBUG);
        infoEnabled = Log.isLoggable("COUI", Log.INFO);
        Log.isLoggable("COUI", Log.WARN);
        errorEnabled = Log.isLoggable("COUI", Log.ERROR);
        Log.isLoggable("COUI", Log.ASSERT);
        logLevel = Log.INFO;
    }

    public static void error(String tag, String message) {
        // logLevel is fixed at Log.INFO, so the first test always passes and every error is logged.
        if (logLevel <= Log.ERROR || Log.isLoggable(tag, Log.ERROR) || errorEnabled) {
            Log.e(tag, message);
        }

    }
}
