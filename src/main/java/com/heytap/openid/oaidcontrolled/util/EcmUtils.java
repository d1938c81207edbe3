/*
 * Asks the system "security_permission" binder service about ECM restrictions on the OAID settings
 * permission for a package, and can show its in-app ECM dialog. Each call looks up the service
 * again, with no caching. No failure reaches the caller, because remote, security, missing-method
 * and other errors are all caught and logged.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.os.ISecurityPermissionService;
import android.os.RemoteException;

import com.heytap.openid.util.LogUtils;
import com.oplus.wrapper.os.ServiceManager;

public class EcmUtils {
    /**
     * Returns true only when the service is found and reports the package as restricted. A missing
     * service or any thrown Exception or Error yields false, so callers cannot tell "not
     * restricted" from "could not ask".
     */
    public static boolean isECM(String packageName) {
        LogUtils.d("isECM");
        try {
            ISecurityPermissionService permissionService = ISecurityPermissionService.Stub.asInterface(ServiceManager.getService("security_permission"));
            LogUtils.d("isECM permissionService");
            if (permissionService != null) {
                LogUtils.d("isEcmRestricted");
                return permissionService.isEcmRestricted(packageName, "com.oplus.permission.OAID_SETTINGS");
            }
            return false;
        } catch (RemoteException e) {
            LogUtils.e("isECM RemoteException");
            return false;
        } catch (SecurityException e) {
            LogUtils.e("isECM SecurityException");
            return false;
        } catch (NoSuchMethodError e) {
            LogUtils.e("isECM NoSuchMethodError");
            return false;
        } catch (Exception e) {
            LogUtils.e("isECM Exception");
            return false;
        } catch (Error e) {
            LogUtils.e("isECM Error");
            return false;
        }
    }

    /**
     * Does nothing when the service is unavailable. Any failure is logged and swallowed, so the
     * caller gets no sign that the dialog was not shown.
     */
    public static void showECMDialog(String packageName) {
        LogUtils.d("showECMDialog");
        try {
            ISecurityPermissionService permissionService = ISecurityPermissionService.Stub.asInterface(ServiceManager.getService("security_permission"));
            if (permissionService != null) {
                LogUtils.d("showEcmDialogInApp");
                permissionService.showEcmDialogInApp(packageName, "com.oplus.permission.OAID_SETTINGS");
            }
        } catch (SecurityException e) {
            LogUtils.e("SecurityException");
        } catch (RemoteException e) {
            LogUtils.e("RemoteException");
        } catch (NoSuchMethodError e) {
            LogUtils.e("isECM NoSuchMethodError");
        } catch (Exception e) {
            LogUtils.e("isECM Exception");
        } catch (Error e) {
            LogUtils.e("isECM Error");
        }
    }
}
