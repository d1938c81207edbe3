/*
 * Groups platform helpers. It adds a window flag that hides non-system overlay windows, using the
 * wrapper API from SDK 34 and reflection below that. It also probes whether Settings and the
 * framework offer the OAID entry points. Finally it derives user ids from uids by dividing by
 * 100000.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.view.Window;

import com.heytap.openid.util.LogUtils;
import com.oplus.wrapper.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class SystemUtils {
    private static final int PER_USER_RANGE = 100000;
    private static final int USER_ADMIN = 0;

    public static void addSystemFlags(Window window) {
        // On SDK 34 and above, a failure is only logged. The code does not fall back to the
        // reflection path.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                new com.oplus.wrapper.view.Window(window).addSystemFlags(WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
                return;
            } catch (Error | Exception e) {
                LogUtils.e(-4015);
                return;
            }
        }
        addSystemFlagsOld(window);
    }

    private static void addSystemFlagsOld(Window window) {
        try {
            LogUtils.d(10004);
            // Reads the flag's int value through reflection and passes it to
            // Window.addSystemFlags(int), also found by reflection. Each missing piece logs its
            // own code and leaves the window unchanged.
            Field declaredField = android.view.WindowManager.LayoutParams.class.getDeclaredField("SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS");
            declaredField.setAccessible(true);
            Window.class.getMethod("addSystemFlags", Integer.TYPE).invoke(window, Integer.valueOf(declaredField.getInt(null)));
            LogUtils.d(10005);
        } catch (InvocationTargetException e) {
            LogUtils.e(6014);
        } catch (NoSuchMethodException e) {
            LogUtils.e(6015);
        } catch (IllegalAccessException e) {
            LogUtils.e(6016);
        } catch (NoSuchFieldException e) {
            LogUtils.e(6017);
        } catch (Exception e) {
            LogUtils.e(-3009);
        }
    }

    /**
     * True only if the Settings package has an activity for the OAID_MAIN action. A lookup that
     * throws counts as unsupported.
     */
    public static boolean adjustSettingSupportOAIDControlled(Context context) {
        LogUtils.d("startAdjust");
        boolean supported = false;
        try {
            Intent intent = new Intent();
            intent.setPackage("com.android.settings");
            intent.setAction("oplus.intent.action.settings.OAID_MAIN");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                supported = true;
                LogUtils.i(20027);
            }
        } catch (Exception e) {
            LogUtils.e(-3025);
        }
        LogUtils.d("endAdjust");
        return supported;
    }

    public static int getCallingAppUserId() {
        return getUserIdByUid(Binder.getCallingUid());
    }

    public static int getCurrentUserId() {
        return getUserIdByUid(android.os.Process.myUid());
    }

    public static int getUserIdByUid(int uid) {
        // Integer division by PER_USER_RANGE. Uid 10123 gives user 0, 1010123 gives user 10, and
        // 99910123 gives user 999.
        int userId = uid / PER_USER_RANGE;
        LogUtils.d("uid:" + uid + " UserId:" + userId);
        return userId;
    }

    public static boolean isGuestUser() {
        // Any user other than 0 counts here, including secondary users and clone user 999, not
        // only guests.
        return getCurrentUserId() != USER_ADMIN;
    }

    public static boolean isOAIDFrameworkSupport() {
        try {
            // Only checks that the class and the requestOAIDPermission(Activity, int) method
            // exist. Nothing is invoked, and any Exception or Error means false.
            Class.forName("com.android.id.impl.IdProviderImpl").getDeclaredMethod("requestOAIDPermission", Activity.class, Integer.TYPE);
            return true;
        } catch (Error | Exception e) {
            LogUtils.e(-3026);
            return false;
        }
    }
}
