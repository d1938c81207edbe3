/*
 * Wraps the platform IdProviderImpl so callers can read identifiers without crashing when it is
 * absent. init must run first: it probes the class by reflection, stores one shared instance in a
 * static field, and reports whether getOUID(Context) is declared. Each getter forwards to that
 * instance and turns any exception into an empty string or false.
 */
package com.heytap.openid.util;

import android.content.Context;

import com.android.id.impl.IdProviderImpl;

import java.lang.reflect.Method;

public class IdProviderUtils {

    private static final String ID_PROVIDER_IMPL_CLASS = "com.android.id.impl.IdProviderImpl";

    /**
     * Shared instance, set by init only when the class is found; it stays null otherwise.
     */
    private static IdProviderImpl idProvider;

    /**
     * Returns true only if the class exists and declares getOUID, but the instance is created even
     * when that method is missing.
     */
    public static boolean init() {
        boolean idProviderExist = false;
        Class<?> idProviderClass = null;
        try {
            idProviderClass = Class.forName(ID_PROVIDER_IMPL_CLASS);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (idProviderClass != null) {
            LogUtils.d("IdProviderImpl supported");
            idProviderExist = methodExist(idProviderClass);
            //获取接口提供类对象,用于调用方法
            idProvider = new IdProviderImpl();
        } else {
            LogUtils.e("IdProviderImpl NOT supported");
        }
        return idProviderExist;
    }

    /**
     * Checks only methods declared on the class itself, matched by name and a single Context
     * parameter.
     */
    private static boolean methodExist(Class<?> idProviderClass) {
        boolean methodExist = false;
        try {
            Method method = idProviderClass.getDeclaredMethod("getOUID", Context.class);
            if (method != null) {
                methodExist = true;
            }
        } catch (NoSuchMethodException e) {
            LogUtils.e("IdProviderImpl no method getOUID");
        }
        return methodExist;
    }

    /**
     * If init was never called or found no class, idProvider is null, and the resulting
     * NullPointerException is caught, so the result is an empty string.
     */
    public static String getGUID(Context context) {
        String guid = "";
        try {
            guid = idProvider.getGUID(context);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return guid;
    }

    public static String getOUID(Context context) {
        String ouid = "";
        try {
            ouid = idProvider.getOUID(context);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return ouid;
    }

    public static String getAUID(Context context) {
        String auid = "";
        try {
            auid = idProvider.getAUID(context);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return auid;
    }

    public static String getAPID(Context context) {
        String apid = "";
        try {
            // APID has no dedicated method and is requested through getOpenid with the key APID.
            apid = idProvider.getOpenid(context, "APID");
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return apid;
    }

    /**
     * Any failure, including a null provider, reports false rather than throwing.
     */
    public static boolean checkGetGUID(Context context) {
        boolean check = false;
        try {
            check = idProvider.checkGetGUID(context);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return check;
    }

    public static boolean checkGetAPID(Context context) {
        boolean check = false;
        try {
            check = idProvider.checkGetAPID(context);
        } catch (Exception e) {
            LogUtils.e(e.toString());
        }
        return check;
    }
}
