/*
 * Keeps small app state in the private SharedPreferences file "appData": a per-install UUID, an
 * upgraded flag, a next-upload time, and per-package OAID and hash track times. A lazily created
 * singleton keeps the UUID in memory after it is first loaded. The other values are read from and
 * written to preferences on every call. Writes use apply, so they are asynchronous. Each accessor
 * that touches preferences catches exceptions, logs a code and falls back to a default rather than
 * throwing.
 */
package com.heytap.openid.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private final static String HAS_UPGRADED = "hasUpgraded";
    private final static String KEY_NEXT_UPLOAD_TRACK_TIME = "nextUploadTrackTime";
    private final static String KEY_OAID_TRACK_TIME = "OAIDTrackTime";
    private final static String KEY_OAID_HASH_TRACK_TIME = "OAIDHashTrackTime";

    private static SharedPreferencesUtils instance;

    private SharedPreferencesUtils() {
    }

    /**
     * Creates the single instance on the first call and returns the same one afterwards.
     */
    public static SharedPreferencesUtils getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesUtils();
        }
        return instance;
    }

    /**
     * Cached UUID; getAppUUID treats null or empty as not yet loaded and loads it.
     */
    public String appUUID = null;

    public void init(Context context) {
        initAppUUID(context);
    }

    public void initAppUUID(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            appUUID = sp.getString("appUUID", "");
            // A missing or empty stored value means first use: a new UUID from AppUtils is stored
            // and kept, so later runs reuse the same value.
            if (appUUID == null || "".equals(appUUID)) {
                LogUtils.d("3046");
                appUUID = AppUtils.generateUUID();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("appUUID", appUUID);
                editor.apply();
            }
        } catch (Exception e) {
            // On failure the field keeps its last value; if that is still null or empty, the next
            // getAppUUID call tries again.
            LogUtils.e("4067");
        }
    }

    public String getAppUUID(Context context) {
        if (appUUID == null || "".equals(appUUID)) {
            initAppUUID(context);
        }
        return appUUID;
    }

    public boolean getHasUpgraded(Context context) {
        // Defaults to false when the flag was never written or the read fails.
        boolean hasUpgraded = false;
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            hasUpgraded = sp.getBoolean(HAS_UPGRADED, false);
        } catch (Exception e) {
            LogUtils.e(-3003);
        }
        return hasUpgraded;
    }

    public void writeHasUpgraded(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Sets the flag to true; nothing in this class ever sets it back to false.
            editor.putBoolean(HAS_UPGRADED, true);
            editor.apply();
        } catch (Exception e) {
            LogUtils.e(-3004);
        }
    }

    public void saveNextTrackTime(Context context, long time) {
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(KEY_NEXT_UPLOAD_TRACK_TIME, time);
            editor.apply();
        } catch (Exception e) {
            LogUtils.e(-3018);
        }
    }

    public long getNextTrackTime(Context context) {
        // -1 signals that nothing was saved or that the read failed, so callers can tell it apart
        // from a real epoch time.
        long time = -1;
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            time = sp.getLong(KEY_NEXT_UPLOAD_TRACK_TIME, -1);
        } catch (Exception e) {
            LogUtils.e(-3017);
        }
        return time;
    }

    public void saveOAIDTrackTime(Context context, String packageName, long time) {
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The key is the prefix followed directly by the package name, so "com.example.app"
            // gives "OAIDTrackTimecom.example.app" and each package gets its own entry.
            editor.putLong(KEY_OAID_TRACK_TIME + packageName, time);
            editor.apply();
        } catch (Exception e) {
            LogUtils.e(-3028);
        }
    }

    public long getOAIDTrackTime(Context context, String packageName) {
        long time = -1;
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            time = sp.getLong(KEY_OAID_TRACK_TIME + packageName, -1);
        } catch (Exception e) {
            LogUtils.e(-3027);
        }
        return time;
    }

    public void saveHashTrackTime(Context context, String packageName, long time) {
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // This prefix differs from the OAID prefix at its fifth character, so the two
            // per-package times never share a key.
            editor.putLong(KEY_OAID_HASH_TRACK_TIME + packageName, time);
            editor.apply();
        } catch (Exception e) {
            LogUtils.e(-3031);
        }
    }

    public long getHashTrackTime(Context context, String packageName) {
        long time = -1;
        try {
            SharedPreferences sp = context.getSharedPreferences("appData", Context.MODE_PRIVATE);
            // Returns -1 when no hash time was stored for that package or the read fails.
            time = sp.getLong(KEY_OAID_HASH_TRACK_TIME + packageName, -1);
        } catch (Exception e) {
            LogUtils.e(-3030);
        }
        return time;
    }
}
