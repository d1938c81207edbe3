/*
 * Wraps Android logging under one fixed tag and also reports every error to DcsHelper. Debug
 * output is gated by a static switch set through logSwitch, while info, warning and error lines
 * always print. The error overloads funnel into e(int, String, Exception) or its tagged variant.
 * These build a message from the code, the optional text and the exception message, then pass it
 * to DcsHelper.trackExceptionStatic with a flag saying whether the code is listed in
 * removeDuplicatesData.
 */
package com.heytap.openid.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class LogUtils {
    private static final String TAG = "OpenID";
    private static boolean allowD = false;

    /**
     * Codes are kept as strings because isRemoveDuplicates compares them against the decimal text
     * of an int code.
     */
    public static String[] removeDuplicatesData =
            {
                    "3041",
                    "4027",
                    "3146",
                    "3136",
                    "6000",
                    "6001",
                    "6003",
                    String.valueOf(20030),
                    String.valueOf(-1000),
                    String.valueOf(-3026),
                    String.valueOf(-3025)};

    public static void i(String info) {
        Log.i(TAG, info);
    }

    public static void logSwitch(Boolean allowD) {
        LogUtils.allowD = allowD;
    }

    public static boolean isDebug() {
        return allowD;
    }

    public static void d(String debug) {
        if (!allowD) {
            return;
        }
        Log.d(TAG, debug);
    }

    public static void e(String error) {
        e(error, null);
    }

    public static void e(String error, Exception e) {
        e(0, error, e);
    }

    public static void e(int errorCode) {
        e(errorCode, null, null);
    }

    public static void e(int errorCode, Exception e) {
        e(errorCode, null, e);
    }

    public static void e(int errorCode, String error, Exception e) {
        // A zero code is left out and null parts are skipped: code 3136 with text "x" and no
        // exception gives "3136 x", while code 0 with text "x" gives " x" with a leading space,
        // though "0" is still sent as the code.
        String message = (errorCode != 0 ? errorCode : "") +
                (error != null ? " " + error : "") +
                (e != null ? (e.getMessage() != null ? " " + e.getMessage() : " " + e.getLocalizedMessage()) : "");
        Log.e(TAG, message);
        DcsHelper.trackExceptionStatic(message, "", String.valueOf(errorCode), isRemoveDuplicates(errorCode));
    }

    public static void e(int errorCode, String error, Exception e, String tag) {
        // Same layout as the untagged variant, with the tag inserted after the code when it is
        // non-empty; the tag is also passed to DcsHelper on its own.
        String message = (errorCode != 0 ? errorCode : "") +
                (TextUtils.isEmpty(tag) ? "" : " " + tag) +
                (error != null ? " " + error : "") +
                (e != null ? (e.getMessage() != null ? " " + e.getMessage() : " " + e.getLocalizedMessage()) : "");
        Log.e(TAG, message);
        DcsHelper.trackExceptionStatic(message, tag, String.valueOf(errorCode), isRemoveDuplicates(errorCode));
    }

    public static void w(String warn) {
        Log.w(TAG, warn);
    }

    public static void i(int info) {
        Log.i(TAG, info + "");
    }

    public static void d(int debug) {
        if (!allowD) {
            return;
        }
        Log.d(TAG, debug + "");
    }

    public static boolean isRemoveDuplicates(int code) {
        d("isRemoveDuplicates:" + code);
        // Compares the decimal text of the code, so -1000 becomes "-1000" and matches an entry;
        // the lookup also writes a debug line when debugging is on.
        return Arrays.asList(removeDuplicatesData)
                .contains(code + "");
    }
}
