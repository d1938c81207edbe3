package com.heytap.osec.kms.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.tracking.Tracker;

/**
 * Statistics of the KMS service, recorded through Tracker under the log tag "kms": the
 * three-segment status codes (data/ThreeSegmentStatusCode), failure messages and network call
 * timings. A null context records nothing.
 */
public final class DcsHelper {
    private static final String LOG_TAG = "kms";
    private static final String EVENT_ID_STATUS = "status";
    private static final String EVENT_ID_EXCEPTION = "exception";
    private static final String EVENT_ID_NET = "net";

    private DcsHelper() {
    }

    public static void logSubmit(Context context, int code) {
        submit(context, EVENT_ID_STATUS, "code", String.valueOf(code));
    }

    public static void logSubmit(Context context, String msg) {
        submit(context, EVENT_ID_EXCEPTION, "msg", msg);
    }

    public static void netCallInfoSubmit(Context context, String msg) {
        submit(context, EVENT_ID_NET, "msg", msg);
    }

    private static void submit(Context context, String eventId, String key, String value) {
        if (context == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("time", String.valueOf(System.currentTimeMillis()));
        data.put(key, value);
        Tracker.logEvent(context, LOG_TAG, eventId, data);
    }
}
