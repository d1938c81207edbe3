package com.heytap.osec.kms.utils;

import android.content.Context;

/**
 * Signature digest of an installed package, the same as com.heytap.openid.util.AppUtils gives
 * (kept here so that KmsUtils.customUserInterfaceVerification stays as it is).
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static String getSignFormPackage(Context context, String packageName) {
        return com.heytap.openid.util.AppUtils.getSignFormPackageWithMD5(context, packageName);
    }
}
