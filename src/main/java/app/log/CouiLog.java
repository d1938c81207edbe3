package app.log;

import android.util.Log;

/**
 * Reads the "COUI" tag's loggable levels once, when the class loads.
 */
public abstract class CouiLog {
    public static final int logLevel;
    public static final boolean debugEnabled;
    public static final boolean infoEnabled;
    public static final boolean errorEnabled;

    static {
        Log.isLoggable("COUI", 2);
        debugEnabled = Log.isLoggable("COUI", 3);
        infoEnabled = Log.isLoggable("COUI", 4);
        Log.isLoggable("COUI", 5);
        errorEnabled = Log.isLoggable("COUI", 6);
        Log.isLoggable("COUI", 7);
        logLevel = 4;
    }

    public static void error(String tag, String message) {
        // logLevel is fixed at 4, so the first test always passes and every error is logged.
        if (logLevel <= 6 || Log.isLoggable(tag, 6) || errorEnabled) {
            Log.e(tag, message);
        }

    }
}
