// Stand-in for the vendor device-environment check SDK. check() looks at the environment (a debuggable
// or insecure build, or an su binary) and keeps the result; triggerCollect() logs the last result.
package com.oplus.srp.envchk;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.File;

public class ChkSdk {
    private static volatile boolean sLastClean = true;

    public static boolean check(Context context) {
        boolean clean = !"1".equals(SystemProperties.get("ro.debuggable"))
                && !"0".equals(SystemProperties.get("ro.secure"))
                && !new File("/system/bin/su").exists() && !new File("/system/xbin/su").exists();
        sLastClean = clean;
        return clean;
    }

    public static void triggerCollect(Context context) {
        Log.i("ChkSdk", "environment clean: " + sLastClean);
    }
}
