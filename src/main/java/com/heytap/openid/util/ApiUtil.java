/*
 * Static probes of device and platform traits: fold posture from a global setting, feature flags
 * from the vendor feature manager, OS level checks and the API host. The fold helpers all go
 * through getFoldableState, and the device-type checks all go through hasOplusFeature, which logs
 * each query and its answer.
 */
package com.heytap.openid.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.multiapp.OplusMultiAppManager;
import com.oplus.os.OplusBuild;

public class ApiUtil {
    private static final String BASE_API_URL = "https://api.example";
    private static final String KEY_FOLDING_MODE = "oplus_system_folding_mode";
    private static final String KEY_FOLD_REMAP_DISABLE_DEVICE = "oplus.software.fold_remap_display_disabled";
    private static final int STATE_FOLDED = 0;
    private static final int STATE_UNFOLDED = 1;
    private static final int STATE_UNKNOWN = -1;

    public static int getFoldableState(Context context) {
        // Returns STATE_UNKNOWN when the setting is absent, so isFolded and isUnFolded are then
        // both false.
        return Settings.Global.getInt(context.getContentResolver(), KEY_FOLDING_MODE, STATE_UNKNOWN);
    }

    public static String getHost() {
        // A JVM system property of this name overrides the built-in base URL.
        return System.getProperty("openid.api.host", BASE_API_URL);
    }

    public static boolean hasOplusFeature(String feature) {
        boolean hasFeature = OplusFeatureConfigManager.getInstance().hasFeature(feature);
        LogUtils.d("hasOplusFeature " + feature + " " + hasFeature);
        return hasFeature;
    }

    public static boolean isFoldRemapDisableDevice() {
        return hasOplusFeature(KEY_FOLD_REMAP_DISABLE_DEVICE);
    }

    public static boolean isFolded(Context context) {
        return getFoldableState(context) == STATE_FOLDED;
    }

    public static boolean isMultiApp(int userId) {
        // On newer OS builds the manager decides; on older ones only the fixed id 999 counts as a
        // multi-app user.
        if (isOS16_1()) {
            return OplusMultiAppManager.getInstance().isMultiAppUserId(userId);
        }
        return userId == 999;
    }

    public static boolean isOS16_1() {
        try {
            if (OplusBuild.VERSION.SDK_VERSION < 38) {
                return false;
            }
            return true;
        } catch (NoSuchFieldError e) {
            LogUtils.d("isOS16_1: NoSuchFieldError, under OS 13");
            return false;
        }
    }

    public static boolean isRiskRemoveOAID() {
        // Only SDK levels 36 and above consult the feature flag; earlier levels always return
        // false.
        if (Build.VERSION.SDK_INT > 35) {
            return hasOplusFeature("oplus.software.permission_review_manager");
        }
        return false;
    }

    public static boolean isTabletDevice() {
        return hasOplusFeature("oplus.hardware.type.tablet");
    }

    public static boolean isUnFolded(Context context) {
        return getFoldableState(context) == STATE_UNFOLDED;
    }
}
