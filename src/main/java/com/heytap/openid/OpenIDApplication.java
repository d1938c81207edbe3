/*
 * At process start, sets up DcsHelper and the shared-preferences helper, then decides once whether
 * OAID control is supported. IdentifyBinder reads that flag through isSupporOAIDControlled.
 */
package com.heytap.openid;

import android.app.Application;
import android.content.Context;

import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.SharedPreferencesUtils;

public class OpenIDApplication extends Application {
    private static boolean hasInit = false;
    private static boolean supporOAIDControlled = false;

    public static boolean isSupporOAIDControlled() {
        return supporOAIDControlled;
    }

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        DcsHelper.init(getApplicationContext());
        SharedPreferencesUtils.getInstance().init(this);
        initOAIDControlledPolicy(this);
    }

    public static void initOAIDControlledPolicy(Context context) {
        if (!hasInit) {
            // The non-short-circuit & evaluates both SystemUtils checks even when the first is
            // false. hasInit then keeps later calls from recomputing the flag.
            supporOAIDControlled = SystemUtils.adjustSettingSupportOAIDControlled(context) & SystemUtils.isOAIDFrameworkSupport();
            hasInit = true;
        }
    }
}
