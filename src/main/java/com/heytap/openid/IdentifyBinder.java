/*
 * Serves getOpenId over Binder. The calling UID must own the named package, the package must be
 * valid and its signature must pass a SHA check; only then is an identifier of the requested type
 * fetched. getOpenIdInternal maps the type string to an index and asks IdentifyManager for the
 * matching ID. When OAID control is on, it applies the OAID permission of the calling user. It
 * then records the outcome through DcsHelper. Rejections, and exceptions that reach getOpenId,
 * come back as an empty string rather than as an error sent over Binder.
 */
package com.heytap.openid;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.heytap.openid.bean.FakeContext;
import com.heytap.openid.manager.IdentifyManager;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandlerImpl;
import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.util.AppUtils;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.LogUtils;
import com.heytap.openid.util.StdSpHelper;

public class IdentifyBinder extends IOpenID.Stub {
    private AppOpsManager appOpsManager;
    private Context context;
    private OAIDPermissionHandler oaidPermissionHandler;

    public IdentifyBinder(Context context) {
        this.context = context;
        this.appOpsManager = (AppOpsManager) context.getSystemService("appops");
        this.oaidPermissionHandler = new OAIDPermissionHandlerImpl(context);
    }

    @Override // com.heytap.openid.IOpenID
    public String getOpenId(String packageName, String signature, String type) throws RemoteException {
        try {
            // checkPackage throws SecurityException when packageName does not belong to the
            // calling UID, so a caller cannot name another app's package.
            this.appOpsManager.checkPackage(Binder.getCallingUid(), packageName);
            return checkValidAndGetOpenID(this.context, this.oaidPermissionHandler, packageName, signature, type);
        } catch (SecurityException e) {
            LogUtils.e(6000, null, null, packageName);
            return "";
        } catch (Exception e) {
            LogUtils.e(6001, null, null, packageName);
            return "";
        }
    }

    /**
     * The start time is taken before validation, so the elapsed time reported later includes the
     * package and signature checks. The && chain stops at the first failing test, so
     * checkSignatureSHA runs only for a valid package with a non-empty signature.
     */
    public static String checkValidAndGetOpenID(Context context, OAIDPermissionHandler permissionHandler, String packageName, String signature, String type) {
        long currentTimeMillis = System.currentTimeMillis();
        if (AppUtils.isPkgValid(context, packageName) && !TextUtils.isEmpty(signature) && AppUtils.checkSignatureSHA(context, packageName, signature)) {
            return getOpenIdInternal(context, permissionHandler, packageName, type, currentTimeMillis);
        }
        LogUtils.i("4029 :" + packageName + " : " + type);
        // Validation failures are tracked under Type_ALL_ID_NUMBER with code -4005, whatever type
        // was requested.
        DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_ALL_ID_NUMBER, System.currentTimeMillis(), "-4005", 0);
        return "";
    }

    private static String getOpenIdInternal(Context context, OAIDPermissionHandler permissionHandler, String packageName, String type, long startTime) {
        String typeNumber = "";
        String result = "";
        // Read once, before the try, so both permission lookups and updateHasAcquiredOAID use the
        // same user id.
        int callingAppUserId = SystemUtils.getCallingAppUserId();
        try {
            LogUtils.d("4030: " + packageName + ", 4030:" + type);
            int typeIndex = -1;
            // Matching is exact and case-sensitive. A type outside the six names leaves typeIndex
            // at -1. It then falls to the branch that sets typeNumber to the still-empty result,
            // so the call returns "" and is tracked as a failure. A null type throws inside the
            // switch and ends the same way through the catch.
            switch (type) {
                case IdentifyConstants.Type.Type_OUID:
                    typeIndex = 1;
                    break;
                case IdentifyConstants.Type.Type_APID:
                    typeIndex = 4;
                    break;
                case IdentifyConstants.Type.Type_GUID:
                    typeIndex = 0;
                    break;
                case IdentifyConstants.Type.Type_AUID:
                    typeIndex = 3;
                    break;
                case IdentifyConstants.Type.Type_DUID:
                    typeIndex = 2;
                    break;
                case IdentifyConstants.Type.Type_OUID_Status:
                    typeIndex = 5;
                    break;
            }
            if (typeIndex == 0) {
                typeNumber = IdentifyConstants.Type.Type_GUID_NUMBER;
                result = IdentifyManager.getInstance().getGUID(new FakeContext(packageName));
            } else if (typeIndex == 1) {
                typeNumber = IdentifyConstants.Type.Type_OUID_NUMBER;
                result = IdentifyManager.getInstance().getOUID(new FakeContext(packageName));
                // With OAID control on, only permission 0 keeps the real OUID; any other value
                // replaces it with RESULT_DEFAULT. The acquisition is recorded in either case.
                if (OpenIDApplication.isSupporOAIDControlled()) {
                    int permission = permissionHandler.getOAIDPermission(packageName, callingAppUserId);
                    if (permission == 0) {
                        LogUtils.d(20011);
                    } else {
                        LogUtils.d(20010);
                        result = IdentifyConstants.Result.RESULT_DEFAULT;
                    }
                    permissionHandler.updateHasAcquiredOAID(packageName, callingAppUserId);
                }
            } else if (typeIndex == 2) {
                typeNumber = IdentifyConstants.Type.Type_DUID_NUMBER;
                // Unlike the other types, this lookup takes the real context plus the package's
                // MD5 signature form as inputs.
                String signFormPackageWithMD5 = AppUtils.getSignFormPackageWithMD5(context, packageName);
                LogUtils.d(packageName + ":4031:" + signFormPackageWithMD5);
                result = IdentifyManager.getInstance().getDUIDFromDb(context, packageName, signFormPackageWithMD5);
            } else if (typeIndex == 3) {
                typeNumber = IdentifyConstants.Type.Type_AUID_NUMBER;
                result = IdentifyManager.getInstance().getAUID(new FakeContext(packageName));
            } else if (typeIndex == 4) {
                typeNumber = IdentifyConstants.Type.Type_APID_NUMBER;
                result = IdentifyManager.getInstance().getAPID(new FakeContext(packageName));
            } else if (typeIndex != 5) {
                typeNumber = result;
            } else {
                // OUID_STATUS returns the string TRUE or FALSE instead of an ID. With control on,
                // permission 0 gives TRUE, while 1 or any other value leaves FALSE. With control
                // off, the secure setting ADVERTISE_ID_SWITCH decides, and a missing setting reads
                // as 1, so it reports TRUE.
                typeNumber = IdentifyConstants.Type.Type_OUID_Status_NUMBER;
                boolean supporOAIDControlled = OpenIDApplication.isSupporOAIDControlled();
                String status = IdentifyConstants.FALSE;
                if (supporOAIDControlled) {
                    int permission = permissionHandler.getOAIDPermission(packageName, callingAppUserId);
                    if (permission == 0) {
                        status = IdentifyConstants.TRUE;
                    } else if (permission == 1) {
                        status = IdentifyConstants.FALSE;
                    }
                    result = status;
                } else {
                    LogUtils.i(20030);
                    if (Settings.Secure.getInt(context.getContentResolver(), IdentifyConstants.ADVERTISE_ID_SWITCH, 1) == 1) {
                        status = IdentifyConstants.TRUE;
                    }
                    result = status;
                }
            }
        } catch (Exception e) {
            // getMessage can be null, in which case getLocalizedMessage is logged instead.
            LogUtils.e(packageName + ":4033" + (e.getMessage() != null ? e.getMessage() : e.getLocalizedMessage()));
        }
        // This code runs even after an exception in the lookup, so such calls are still tracked.
        StdSpHelper.startStdSp(context);
        // An empty result and RESULT_DEFAULT both count as failure. An OUID withheld by the
        // permission check is therefore reported with -4007, just like a missing one.
        String resultFlag = (TextUtils.isEmpty(result) || result.equals(IdentifyConstants.Result.RESULT_DEFAULT)) ? "F" : "T";
        DcsHelper.trackOaidType();
        long currentTimeMillis = System.currentTimeMillis();
        String errorCode = IdentifyConstants.Result.RESULT_EMPTY;
        if (!"T".equals(resultFlag)) {
            errorCode = "-4007";
        }
        // Both durations start from the time taken in checkValidAndGetOpenID. Each reads the clock
        // separately, so the two can differ slightly.
        DcsHelper.trackGetIDResult(packageName, typeNumber, currentTimeMillis - startTime, errorCode, "T".equals(resultFlag) ? 1 : 0);
        DcsHelper.trackInterfaceRecordStatic(packageName, type, System.currentTimeMillis() - startTime, resultFlag);
        LogUtils.i(packageName + ":" + typeNumber + ":ret:" + resultFlag);
        return result;
    }
}
