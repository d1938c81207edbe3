/*
 * Exposes OAID authorization status to other apps through a content provider whose only working
 * entry point is call(). onCreate must run first: it sets up the controlled policy, triggers OS
 * upgrade handling and builds the OAIDPermissionHandlerImpl that most call branches delegate to.
 * call() picks a branch by method name. It returns null when OAID control is unsupported or the
 * caller lacks the required SETTINGS or SECURITY permission. Otherwise it returns a Bundle from
 * the handler or from the private update helpers. Calls that get past the switch are timed and
 * reported through DcsHelper.
 */
package com.heytap.openid.oaidcontrolled;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import com.google.gson.reflect.TypeToken;
import com.heytap.openid.IdentifyBinder;
import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.OpenIDApplication;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandlerImpl;
import com.heytap.openid.oaidcontrolled.util.JsonUtils;
import com.heytap.openid.oaidcontrolled.util.OSVersionUpgradeUtils;
import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.util.ApiUtil;
import com.heytap.openid.util.AppUtils;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class OAIDStatusProvider extends ContentProvider {

    /**传递整个map **/
    public static final String KEY_OAID_STATUS_MAP = "oaidStatusMap";

    /**传递整个map **/
    public static final String KEY_OAID_STATUS_MAP_MULTI_APP = "oaidStatusMapMultiApp";

    /**申请OAID机型风险防控时传递**/
    public static final String KEY_OAID_RISK_STATUS = "riskStatus";

    /**申请OAID机型风险防控时传递**/
    public static final String KEY_OAID_RISK_STATUS_PACKAGENAME = "packageName";
    public static final String KEY_OAID_RISK_STATUS_MAP = "oaidRiskStatusMap";

    /**
     * updateEcmType reads this key as an int and uses -1 when the bundle lacks it.
     */
    public static final String KEY_OAID_ECM_TYPE = "ecmType";

    /**返回单个OAID授权状态**/
    private static final String KEY_PACKAGE_OAID_STATUS = "oaidStatus";
    /**检查是否具有OAID权限**/
    private static final String METHOD_CHECK_SELF_OAID_PERMISSION = "checkSelfOAIDPermission";
    /**
     * These names are matched against the method argument of call(); a name that matches no case
     * falls through the switch and yields an empty Bundle.
     */
    private static final String METHOD_UPDATE_OAID_STATUS = "updateOAIDStatus";
    private static final String METHOD_PUSH_OAID_STATUS = "pushOAIDStatus";
    private static final String METHOD_GET_ALL_OAID_STATUS = "getAllOAIDStatus";

    private static final String METHOD_GET_CHANGED_OAID_STATUS = "getChangedOAIDStatus";
    /** 获取调用方的OpenID**/
    private static final String METHOD_OUID = "OUID";

    /**
     * setOAIDRisk accepts only callers that hold MARKET_PERMISSION and whose package equals
     * MARKET_SECURITY_CALLING_PACKAGE; setECMType checks the permission alone.
     */
    private static final String METHOD_SET_OAID_RISK = "setOAIDRisk";
    private static final String METHOD_SET_ECM_TYPE = "setECMType";

    /**
     * updateOAIDStatus and getAllOAIDStatus require this permission.
     */
    private static final String SETTINGS_PERMISSION = "com.oplus.permission.safe.SETTINGS";

    /**
     * pushOAIDStatus, getChangedOAIDStatus, setOAIDRisk and setECMType require this permission;
     * despite the constant's name, the string is the SECURITY permission.
     */
    private static final String MARKET_PERMISSION = "com.oplus.permission.safe.SECURITY";
    private static final String MARKET_SECURITY_CALLING_PACKAGE = "com.oplus.securitypermission";

    /**
     * User id passed to the handler for a flat multi-app status map when ApiUtil.isOS16_1() is
     * false, since that payload carries no per-user keys.
     */
    public static final int USER_ID_MULTI_APP = 999;


    /**
     * Assigned in onCreate; the delegating branches and the OUID branch, which passes it to
     * IdentifyBinder, use it without a null check.
     */
    private OAIDPermissionHandler oaidPermissionHandler;

    /**
     * 更新应用ECM类型
     */
    private Bundle updateEcmType(Bundle bundle){
        // Takes the package from the packageName key and the type from ecmType, and returns the
        // handler's Bundle for the current user. An empty or missing package name instead yields
        // code SET_RISK_STATUS_FAIL (1001) with a text reason, and the handler is not called.
        LogUtils.d("updateEcmType：");
        Bundle result = new Bundle();
        String packageName = bundle.getString(KEY_OAID_RISK_STATUS_PACKAGENAME);
        int ecmType = bundle.getInt(KEY_OAID_ECM_TYPE, -1);
        if (!TextUtils.isEmpty(packageName)) {
            return oaidPermissionHandler.updateOAIDEcmType(packageName,SystemUtils.getCurrentUserId(), ecmType);
        } else {
            LogUtils.d("updateEcmType：" + "packageName:" + packageName+" riskStatus: "+ ecmType);
            result.putInt("code", DebugCode.SET_RISK_STATUS_FAIL);
            result.putString("result", "set status fail, packageName isEmpty.");
            return result;
        }
    }

    /**
     * 更新OAID状态
     */
    private void updateOAIDStatus(Bundle bundle){
        // The single-user map and the multi-app map are read independently, so one bundle may
        // update both; a missing or non-JSON value for either key is skipped without logging.
        String oaidStatusMapJson = bundle.getString(KEY_OAID_STATUS_MAP);
        if (oaidStatusMapJson != null && JsonUtils.isJSONString(oaidStatusMapJson)) {
            try {
                // Neither exception type is rethrown, so a malformed map is only logged and call()
                // still returns its Bundle normally.
                Map<String, Integer> oaidStatusMap = JsonUtils.fromJson(oaidStatusMapJson,
                        new TypeToken<HashMap<String, Integer>>(){}.getType());
                oaidPermissionHandler.updateOAIDStatus(oaidStatusMap,SystemUtils.getCurrentUserId());
            } catch (JsonParseException e) {
                LogUtils.e(ErrorCode.ERR_PUSH_OAID_STATUS_CAST_NOT_MAP, e);
            } catch (Exception e) {
                LogUtils.e(ErrorCode.ERR_PUSH_OAID_STATUS_CAST_EXCEPTION, e);
            }
        }

        // 处理多应用模式
        String oaidStatusMapMultiAppJson = bundle.getString(KEY_OAID_STATUS_MAP_MULTI_APP);
        // Guest users get no multi-app update at all, whichever JSON format is sent.
        if (oaidStatusMapMultiAppJson != null && JsonUtils.isJSONString(oaidStatusMapMultiAppJson)) {
            // 如果是访客模式下，不处理
            if (!SystemUtils.isGuestUser()) {
                // 处理16.1之后的版本的成员空间权限更新多用户传输
                if(ApiUtil.isOS16_1()){
                    // Here the JSON is keyed by user id: for example {"10":{"com.a":0}} becomes
                    // handler.updateOAIDStatus({"com.a":0}, 10), once for each outer entry.
                    try{
                        // 先获取为多用户的Map
                        Map<Integer,HashMap<String,Integer>> oaidStatusMapMultiAppMap = JsonUtils.fromJson(oaidStatusMapMultiAppJson,
                                new TypeToken<HashMap<Integer, HashMap<String, Integer>>>(){}.getType());
                        // 遍历每个多用户ID（外层Map的key）
                        for (Map.Entry<Integer, HashMap<String, Integer>> entry : oaidStatusMapMultiAppMap.entrySet()) {
                            Integer currentUserId = entry.getKey();
                            Map<String, Integer> userOaidStatusMap = entry.getValue();
                            // 调用处理方法
                            oaidPermissionHandler.updateOAIDStatus(userOaidStatusMap, currentUserId);
                        }
                    } catch (Exception e) {
                        // 捕获并记录异常
                        LogUtils.e(ErrorCode.ERR_PUSH_OAID_STATUS_CAST_NOT_MAP, e);
                    }
                } else {
                    // Otherwise the JSON is a flat package-to-status map, and it is applied to
                    // user id USER_ID_MULTI_APP (999).
                    try {
                        // 读取多应用模式（成员空间）OAID状态
                        Map<String, Integer> oaidStatusMapMultiApp = JsonUtils.fromJson(oaidStatusMapMultiAppJson,
                                new TypeToken<HashMap<String, Integer>>() {}.getType()
                        );
                        oaidPermissionHandler.updateOAIDStatus(oaidStatusMapMultiApp, USER_ID_MULTI_APP);
                        LogUtils.d("Using legacy multi-app format with USER_ID_MULTI_APP");
                    } catch (Exception e) {
                        LogUtils.e(ErrorCode.ERR_PUSH_OAID_STATUS_CAST_NOT_MAP, e);
                    }
                }
            }
        }
    }

    /**
     * 更新OAID风险防控状态
     */
    private Bundle updateRiskStatus(Bundle bundle){
        // Works like updateEcmType. It reads riskStatus (-1 if absent) and returns the handler's
        // Bundle, or a 1001 failure Bundle when the package name is empty.
        LogUtils.d("updateRiskStatus：");
        Bundle result = new Bundle();
        String packageName = bundle.getString(KEY_OAID_RISK_STATUS_PACKAGENAME);
        int riskStatus = bundle.getInt(KEY_OAID_RISK_STATUS, -1);
        if (!TextUtils.isEmpty(packageName)) {
            return oaidPermissionHandler.updateOAIDRiskStatus(packageName,SystemUtils.getCurrentUserId(), riskStatus);
        } else {
            LogUtils.d("updateRiskStatus：" + "packageName:" + packageName+" riskStatus: "+riskStatus);
            result.putInt("code", DebugCode.SET_RISK_STATUS_FAIL);
            result.putString("result", "set status fail, packageName isEmpty.");
            return result;
        }
    }

    /**
     * The table operations are inert: query, insert and getType return null, and update and delete
     * report 0 rows, so all traffic goes through call().
     */
    @Override
    public Cursor query(final Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String s,
                      final String[] strings) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String s, final String[] strings) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * startTime is taken before dispatch so the reported duration covers the whole branch;
     * branches that return null exit before the report.
     */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        long startTime = System.currentTimeMillis();
        Bundle result = new Bundle();
        switch (method) {
            case METHOD_PUSH_OAID_STATUS:
                // Each gated branch checks OAID control support before the caller's permission, so
                // an unsupported device returns null even to permitted callers.
                if (!OpenIDApplication.isSupporOAIDControlled()) {
                    LogUtils.e(DebugCode.INFO_NOT_SUPPORT_OAID_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(MARKET_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        // A permitted caller that sends no extras gets null rather than an empty
                        // Bundle.
                        if (extras == null) {
                            return null;
                        }
                        result = oaidPermissionHandler.pushOAIDStatus(extras);
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_MARKET_PERMISSION);
                        return null;
                    }
                }
                break;
            case METHOD_UPDATE_OAID_STATUS:
                if (!OpenIDApplication.isSupporOAIDControlled()) {
                    LogUtils.e(DebugCode.INFO_NOT_SUPPORT_OAID_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(SETTINGS_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        if (extras == null) {
                            return null;
                        }
                        updateOAIDStatus(extras);
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_SETTINGS_PERMISSION);
                        return null;
                    }
                }
                break;
            // getChangedOAIDStatus and getAllOAIDStatus differ only in the required permission
            // (SECURITY versus SETTINGS) and the handler method that supplies the Bundle; neither
            // reads extras.
            case METHOD_GET_CHANGED_OAID_STATUS:
                if (!OpenIDApplication.isSupporOAIDControlled()) {
                    LogUtils.i(DebugCode.INFO_NOT_SUPPORT_OAID_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(MARKET_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        result = oaidPermissionHandler.getAllOAIDStatusRecord();
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_MARKET_PERMISSION);
                        return null;
                    }
                }
                break;
            case METHOD_GET_ALL_OAID_STATUS:
                if (!OpenIDApplication.isSupporOAIDControlled()) {
                    LogUtils.e(DebugCode.INFO_NOT_SUPPORT_OAID_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(SETTINGS_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        result = oaidPermissionHandler.getAllOAIDStatus();
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_SETTINGS_PERMISSION);
                        return null;
                    }
                }
                break;
            // No permission is checked: any caller may ask about its own package, identified by
            // getCallingPackage() and the calling app's user id.
            case METHOD_CHECK_SELF_OAID_PERMISSION:
                result = new Bundle();
                int oaidStatus;
                if (OpenIDApplication.isSupporOAIDControlled()) {
                     oaidStatus = oaidPermissionHandler.getOAIDPermission(this.getCallingPackage(),SystemUtils.getCallingAppUserId());
                } else {
                    LogUtils.i(DebugCode.INFO_NOT_SUPPORT_OAID_CONTROLLED);
                    // Without OAID control, the answer comes from the advertising-id switch in
                    // Settings.Secure, which counts as on when absent. The result is 0 (allowed)
                    // or -1 (blocked) for every package alike.
                    int toggle = Settings.Secure.getInt(getContext().getContentResolver(), IdentifyConstants.ADVERTISE_ID_SWITCH, IdentifyConstants.ADVERTISE_ID_STATUS_ON);
                    if (toggle == IdentifyConstants.ADVERTISE_ID_STATUS_ON) {
                        // 允许获取OAID
                        oaidStatus = 0;
                    } else {
                        // 禁止获取OAID
                        oaidStatus = -1;
                    }
                }
                result.putInt(KEY_PACKAGE_OAID_STATUS, oaidStatus);
                break;
            // The result is stored under the method name itself, so the caller reads key "OUID".
            // The calling package's SHA1 signature goes to IdentifyBinder together with the
            // handler.
            case METHOD_OUID:
                // 获取调用方包名
                String callingPkg = this.getCallingPackage();
                String callingPackageSHA = AppUtils.getSignInfoSHA(getContext().getApplicationContext(), callingPkg, AppUtils.SHA1);
                String ouid = IdentifyBinder.checkValidAndGetOpenID(getContext().getApplicationContext(),this.oaidPermissionHandler,callingPkg,callingPackageSHA,method);
                result.putString(method,ouid);
                break;
            case METHOD_SET_OAID_RISK:
                LogUtils.d("updateRiskStatus：" + "METHOD_SET_OAID_RISK:");
                // Risk updates are also refused when ApiUtil.isRiskRemoveOAID() is true; both
                // refusals log INFO_NOT_SET_OAID_RISK_CONTROLLED.
                if (ApiUtil.isRiskRemoveOAID() || !OpenIDApplication.isSupporOAIDControlled() ){
                    LogUtils.i(DebugCode.INFO_NOT_SET_OAID_RISK_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(MARKET_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        //校验包名是否一致，必须是com.oplus.securitypermission，其他直接拦截返回
                        if (MARKET_SECURITY_CALLING_PACKAGE.equals(this.getCallingPackage())){
                            result = updateRiskStatus(extras);
                        } else {
                            LogUtils.i(DebugCode.INFO_NOT_SET_OAID_RISK_PACKAGE_CONTROLLED);
                            return null;
                        }
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_MARKET_PERMISSION);
                        return null;
                    }
                }
                break;
            case METHOD_SET_ECM_TYPE:
                // This branch logs the same refusal code as the risk branch when control is
                // unsupported, but it places no package-name restriction on the caller.
                LogUtils.d("updateEcmType：" + "METHOD_SET_ECM_TYPE:");
                if (!OpenIDApplication.isSupporOAIDControlled()) {
                    LogUtils.i(DebugCode.INFO_NOT_SET_OAID_RISK_CONTROLLED);
                    return null;
                } else {
                    if (getContext().checkCallingPermission(MARKET_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        result = updateEcmType(extras);
                    } else {
                        LogUtils.e(ErrorCode.ERR_PROVIDER_CALL_HAVE_NO_MARKET_PERMISSION);
                        return null;
                    }
                }
                break;
        }
        // 框架侧接口调用量上报
        DcsHelper.trackInterfaceRecordStatic(this.getCallingPackage(), method, System.currentTimeMillis() - startTime);
        return result;

    }

    @Override
    public boolean onCreate() {
        LogUtils.d("OAIDStatusProvider onCreate");
        // Policy setup and upgrade handling run before the handler is built, and the handler must
        // exist before call() is served.
        OpenIDApplication.initOAIDControlledPolicy(getContext().getApplicationContext());
        // 触发系统版本升级处理
        OSVersionUpgradeUtils.triggerUpgrade(getContext().getApplicationContext());
        oaidPermissionHandler = new OAIDPermissionHandlerImpl(getContext().getApplicationContext());
        return false;
    }
}
