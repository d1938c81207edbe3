package com.heytap.osec.kms.utils;

import android.os.Build;

import java.io.File;

/**
 * Root check reported to the KMS server (DeviceInfo.is_root): a build signed with test keys, or an
 * "su" binary in one of the usual places.
 */
public final class IsRootUtil {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su", "/vendor/bin/su"};

    private IsRootUtil() {
    }

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
