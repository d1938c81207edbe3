/*
 * Wraps the framework's IdProviderImpl to fetch GUID, AUID, APID and OUID identifiers. init must
 * run first: it loads the class by name, checks by reflection that it declares getOpenid(Context,
 * String), and only then creates sIdProvider. Each getter returns "" on failure and reports it
 * through DcsHelper.trackGetIDFailStatic with error 0, so failures count as failTimes. The reason
 * is -4007 when the call throws, and -4000 when the GUID, APID or OUID result is empty.
 */
package com.heytap.openid.util;

import android.app.ActivityManager;
import android.content.Context;

import com.android.id.impl.IdProviderImpl;
import com.heytap.openid.IdentifyConstants;

import java.lang.reflect.Method;
import java.util.List;

public class FrameworkApiUtils {
    /**
     * Null until init succeeds; calls through it before then throw, and each wrapper catches that.
     */
    private static IdProviderImpl sIdProvider;
    private static final String ID_PROVIDER_IMPL_CLASS = "com.android.id.impl.IdProviderImpl";

    public static int getCurrentUser() {
        // -1 is returned when the reflective lookup or call fails.
        int currentUser = -1;
        try {
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            currentUser = (int) method.invoke(ActivityManager.class);
        } catch (Exception e) {
            LogUtils.e("3021");
        }
        return currentUser;
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
    }

    public static boolean init() {
        boolean exist = false;
        Class<?> idProviderClass = null;
        try {
            // A missing class is logged and leaves init returning false without creating a
            // provider.
            idProviderClass = Class.forName(ID_PROVIDER_IMPL_CLASS);
        } catch (ClassNotFoundException e) {
            LogUtils.e(3041);
        }
        if (idProviderClass != null) {
            LogUtils.d("4026");
            exist = methodExist(idProviderClass);
        } else {
            LogUtils.e(4027);
        }

        if (exist) {
            sIdProvider = new IdProviderImpl();
        }

        return exist;
    }

    private static boolean methodExist(Class<?> classType) {
        boolean exist = false;
        try {
            // Only getOpenid is checked, so checkGetGUID and checkGetAPID rely on their own catch
            // blocks and return false if the call fails.
            if (classType.getDeclaredMethod("getOpenid",
                    new Class[]{Context.class, String.class}) != null) {
                exist = true;
            }
        } catch (NoSuchMethodException e) {
            LogUtils.e("3014");
        }

        return exist;
    }


    public static String getGUID(Context context) {
        String openid = "";
        try {
            // If getOpenid returns null, equals throws, the catch reports -4007, and null is
            // returned.
            openid = sIdProvider.getOpenid(context, "GUID");
            if (openid.equals("")) {
                // The current time is passed as the average_time argument.
                DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_GUID_NUMBER, System.currentTimeMillis(), "-4000", 0);
            }
        } catch (Exception e) {
            LogUtils.e("3015:");
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_GUID_NUMBER, System.currentTimeMillis(), "-4007", 0);
        }
        return openid;
    }

    public static boolean checkGetGUID(Context context) {

        boolean result = false;
        try {
            // Any exception, including a null provider, gives false.
            result = sIdProvider.checkGetGUID(context);
        } catch (Exception e) {
            LogUtils.e("3019");
        }

        return result;
    }

    public static String getAUID(Context context) {
        String openid = "";
        try {
            // Here only a thrown exception is reported; an empty result is returned without a
            // report.
            openid = sIdProvider.getOpenid(context, "AUID");
        } catch (Exception e) {
            LogUtils.e("3017");
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_AUID_NUMBER, System.currentTimeMillis(), "-4007", 0);
        }
        return openid;
    }


    public static String getAPID(Context context) {
        String openid = "";
        try {
            openid = sIdProvider.getOpenid(context, "APID");
            if (openid.equals("")) {
                DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_APID_NUMBER, System.currentTimeMillis(), "-4000", 0);
            }
        } catch (Exception e) {
            LogUtils.e("3018");
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_APID_NUMBER, System.currentTimeMillis(), "-4007", 0);
        }
        return openid;
    }

    public static boolean checkGetAPID(Context context) {
        boolean result = false;
        try {
            result = sIdProvider.checkGetAPID(context);
        } catch (Exception e) {
            LogUtils.e("3020");
        }

        return result;
    }

    public static String getOUID(Context context) {
        String openid = "";
        try {
            openid = sIdProvider.getOpenid(context, "OUID");
            if (openid.equals("")) {
                DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "-4000", 0);
            }
        } catch (Exception e) {
            LogUtils.e("3016");
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "-4007", 0);
        }
        return openid;
    }

    public static String clearOpenid(Context context, String type) {
        return "";
    }

}
