package com.heytap.osec.kms.utils;

import android.util.Log;

/**
 * Log wrapper of the KMS service. Every line carries the "Kms" prefix before the caller's tag.
 */
public final class KmsLog {
    private static final String TAG = "Kms";

    private KmsLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(TAG + "." + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + "." + tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + "." + tag, msg);
    }

    public static void ex(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    public static void ex(String tag, String msg, Throwable e) {
        Log.e(TAG + "." + tag, msg == null ? "exception" : msg, e);
    }
}
