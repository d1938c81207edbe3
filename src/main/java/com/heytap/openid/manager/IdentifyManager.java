/*
 * Serves identifier requests through one shared instance whose support flag is set once by
 * FrameworkApiUtils.init() when the class loads. GUID and APID let system-UID callers straight
 * through and otherwise need a framework whitelist check, while OUID and AUID only need support. A
 * DUID comes from the cached app row in IdentifyDatabase. The remote service is called through
 * queryDUIDFromNet when there is no row, the stored licence code is "NULL", or the cache window
 * has passed. The licence code plus the current user then map to a stored or newly generated DUID.
 * Failures return an empty string and are reported through DcsHelper where a reason code applies.
 */
package com.heytap.openid.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.google.gson.reflect.TypeToken;
import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.bean.ApiResult;
import com.heytap.openid.bean.AppDeveloperRequest;
import com.heytap.openid.bean.AppDeveloperResponse;
import com.heytap.openid.database.AppIdentifyInfo;
import com.heytap.openid.database.DeveloperIdentifyInfo;
import com.heytap.openid.database.IdentifyDatabase;
import com.heytap.openid.util.ApiUtil;
import com.heytap.openid.util.AppUtils;
import com.heytap.openid.util.CacheDelayInternet;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.EnDecodeUtils;
import com.heytap.openid.util.FrameworkApiUtils;
import com.heytap.openid.util.LogUtils;
import com.heytap.openid.util.NativeUtils;
import com.heytap.openid.util.NetworkUtils;
import com.heytap.openid.util.SharedPreferencesUtils;
import com.heytap.openid.util.UserIdUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class IdentifyManager {
    private String NOT_SUPPORT = "3004";
    /**
     * Built eagerly during class initialization, so the framework init in the constructor runs
     * once per process.
     */
    private static final IdentifyManager ourInstance =  new IdentifyManager();
    /**
     * Assigned only in the constructor; every public getter checks it first and returns an empty
     * string with code "-4006" when it is false.
     */
    private boolean isSupported = false;

    private IdentifyManager() {
        isSupported = FrameworkApiUtils.init();
    }

    public static IdentifyManager getInstance() {
        return ourInstance;
    }


    /**
     * 获取GUID
     *
     * @param context Context
     * @return empty string if not allowed，otherwise get the guid
     */
    public String getGUID(Context context) {
        if (!isSupported) {
            LogUtils.i(context.getPackageName() + ":" + NOT_SUPPORT);
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_GUID_NUMBER, System.currentTimeMillis(), "-4006", 0);
            return "";
        } else {
            // Binder.getCallingUid() gives the IPC caller's uid while a binder transaction is
            // being served. System-UID callers bypass the whitelist entirely.
            if (UserIdUtils.isSystemUidApp(Binder.getCallingUid())) {
                LogUtils.d("4001");
                return FrameworkApiUtils.getGUID(context);
            }
            // The whitelist decision is made by the framework through WhiteListManager. A denial
            // is reported as "-4008", distinct from "-4006" for an unsupported device.
            if (WhiteListManager.getInstance().checkGUIDWhiteList(context)) {
                LogUtils.d("3003");
                return FrameworkApiUtils.getGUID(context);
            } else {
                LogUtils.i(context.getPackageName() + ":3002");
                DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_GUID_NUMBER, System.currentTimeMillis(), "-4008", 0);
                return "";
            }
        }
    }

    public String getAPID(Context context) {
        if (!isSupported) {
            LogUtils.i(context.getPackageName() + ":" + NOT_SUPPORT);
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_APID_NUMBER, System.currentTimeMillis(), "-4006", 0);
            return "";
        } else {
            if (UserIdUtils.isSystemUidApp(Binder.getCallingUid())) {
                LogUtils.d("4001");
                return FrameworkApiUtils.getAPID(context);
            }
            if (WhiteListManager.getInstance().checkAPIDWhiteList(context)) {
                LogUtils.d("3003");
                if (isSupported) {
                    if (WhiteListManager.getInstance().checkAPIDWhiteList(context)) {
                        return FrameworkApiUtils.getAPID(context);
                    }
                }
                return "";
            } else {
                LogUtils.i(context.getPackageName() + ":3002");
                DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_APID_NUMBER, System.currentTimeMillis(), "-4008", 0);
                return "";
            }
        }
    }


    public String getOUID(Context context) {
        if (!isSupported) {
            LogUtils.i(context.getPackageName() + ":" + NOT_SUPPORT);
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "-4006", 0);
            return "";
        } else {
            // Unlike GUID and APID, no caller or whitelist check is made here; support alone is
            // enough.
            return FrameworkApiUtils.getOUID(context);
        }
    }

    public String getAUID(Context context) {
        if (!isSupported) {
            LogUtils.i(context.getPackageName() + ":" + NOT_SUPPORT);
            DcsHelper.trackGetIDFailStatic(context.getPackageName(), IdentifyConstants.Type.Type_AUID_NUMBER, System.currentTimeMillis(), "-4006", 0);
            return "";
        } else {
            return FrameworkApiUtils.getAUID(context);
        }
    }

    /**
     * 获取DUID
     *  @param context context
     * @param packageName 要获取DUID的三方应用包名
     * @param licenceCode 要获取DUID的三方应用licensecode
     * @return empty string if failed，otherwise get the duid
     */
    public String getDUIDFromDb(Context context, final String packageName, final String licenceCode) {
        if (!isSupported) {
            LogUtils.i(packageName + ":" + NOT_SUPPORT);
            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4006", 0);
            return "";
        }

        // The cached row is keyed by package name only; the requester's licenceCode is used only
        // when a network query is made.
        AppIdentifyInfo appIdentifyInfo = IdentifyDatabase.getInstance(context).identifyInfoDao().getAppInfoByPackageName(packageName);
        if (appIdentifyInfo == null) {
            // The network is attempted only if CacheDelayInternet currently allows this package;
            // otherwise "-4009" is reported and nothing is cached.
            if (CacheDelayInternet.getInstance().canConnectInternet(packageName)) {
                LogUtils.d("4002");
                return queryDUIDFromNet(context, packageName, licenceCode);
            } else {
                DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4009", 0);
                return "";
            }
        }

        LogUtils.d("4003");
        // The literal "NULL", compared ignoring case, marks a row that holds no usable licence
        // code, so it is treated like a missing row. A blocked network is reported here as
        // "-4010".
        if ("NULL".equalsIgnoreCase(appIdentifyInfo.getLicenceCode())) {
            LogUtils.d("4004");//原来为空，则从网络查询，并保存数据
            if (CacheDelayInternet.getInstance().canConnectInternet(packageName)) {
                LogUtils.d("4005");
                return queryDUIDFromNet(context, packageName, licenceCode);
            } else {
                DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4010", 0);
                return "";
            }
        }

        LogUtils.d("4006");
        // Times are in seconds, matching createTime written by insertAppInfo, updateAppInfo and
        // the refresh in queryDUIDFromNet. With createTime 1000 and validity 300, the cache is
        // used for nowTime 1001 to 1300. At 1000 or earlier, for example after the clock moved
        // back, or at 1301 and later, the service is queried again.
        long nowTime = new Date().getTime() / 1000;//缓存结束时间CacheEndTime = 上次缓存时间lastCheckTime + 有效时间effectTime
        if (nowTime <= appIdentifyInfo.getCreateTime() || nowTime > appIdentifyInfo.getCreateTime() + appIdentifyInfo.getCacheValidity()) {
            LogUtils.d("4008");
            // On this expired path the CacheDelayInternet gate is not consulted; queryDUIDFromNet
            // still applies its own network and setup checks.
            String result = queryDUIDFromNet(context, packageName, licenceCode);
            // An empty result means the query failed, so the stale stored licence code is used and
            // the caller still gets a DUID.
            if (result.equals("")) {
                return getDUIDByLicenceCode(context, packageName, appIdentifyInfo.getLicenceCode());
            } else {
                return result;
            }
        } else {
            LogUtils.d("4007");
            return getDUIDByLicenceCode(context, packageName, appIdentifyInfo.getLicenceCode());
        }
    }

    private String queryDUIDFromNet(Context context, String packageName, String licenceCode) {
        // Requires a connected network and a completed device setup; otherwise "-4004" is reported
        // before any request is built.
        if (!canFetchFromNet(context, packageName)) {
            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4004", 0);
            return "";
        }

        AppDeveloperRequest appDeveloperRequest = new AppDeveloperRequest();
        appDeveloperRequest.setAppPackage(packageName);
        // The caller-supplied licence code travels as the app signature field of the request.
        appDeveloperRequest.setAppSign(licenceCode);
        appDeveloperRequest.setAppTrusted(false);//默认为非认证的
        // A package signed with the same certificate as the "android" platform package is marked
        // trusted.
        if (context.getPackageManager().checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH) {
            appDeveloperRequest.setAppTrusted(true);
            LogUtils.d("4012");
        }

        appDeveloperRequest.setTimestamp(new Date().getTime());
        appDeveloperRequest.setBizNo(IdentifyConstants.Biz.BIZ_NO);
        // The timestamp and biz number must be set before this line so they have values when
        // getRequestString builds the string. Fields set after the signature line are still unset
        // at that moment. The MD5 of that string plus the native code becomes the request
        // signature.
        String preCode = AppDeveloperRequest.getRequestString(appDeveloperRequest) + NativeUtils.getScode();
        appDeveloperRequest.setSign(EnDecodeUtils.MD5(preCode));

        appDeveloperRequest.setBizSystemApk(AppUtils.isSystemApk(context, packageName));
        // A trusted, platform-signed package is reported as a system apk even when
        // AppUtils.isSystemApk says otherwise.
        if (!appDeveloperRequest.isBizSystemApk() && appDeveloperRequest.isAppTrusted()) {
            appDeveloperRequest.setBizSystemApk(true);
        }

        appDeveloperRequest.setCurrentSign(AppUtils.getSignFormPackageWithMD5(context, packageName, true));
        appDeveloperRequest.setOsVersion(Build.VERSION.RELEASE);
        appDeveloperRequest.setOtaVersion(Build.DISPLAY);
        appDeveloperRequest.setAppUUID(SharedPreferencesUtils.getInstance().getAppUUID(context.getApplicationContext()));
        appDeveloperRequest.setBrand(Build.MANUFACTURER);
        appDeveloperRequest.setDeviceType(IdentifyConstants.DeviceType.TYPE_PHONE);
        appDeveloperRequest.setCalDeviceType(AppUtils.getDeviceType(context));
        appDeveloperRequest.setClientApkVersion(AppUtils.getPackageCode(context, context.getPackageName()));
        appDeveloperRequest.setBizApkSize(AppUtils.getBizApkSize(context, packageName));
        appDeveloperRequest.setBizApkVersion(AppUtils.getPackageCode(context, packageName));
        appDeveloperRequest.setBizApkStatus(AppUtils.getBizApkStatus(context, packageName));
        // The full request body is logged only in debug builds.
        if (LogUtils.isDebug()) {
            LogUtils.d("requestBody " + AppDeveloperRequest.getString(appDeveloperRequest));
        }


        // The elapsed time around the blocking request is reported only when a parsed result comes
        // back.
        long startTime = System.currentTimeMillis();
        ApiResult<AppDeveloperResponse> result = getAppDeveloperInfo(appDeveloperRequest, packageName, context);
        if (result != null) {
            long endTime = System.currentTimeMillis();
            DcsHelper.netRequireAndResponseSubmitStatic(packageName, startTime, endTime, "" + (endTime - startTime));

            // Success needs code 0, a data object and a non-empty license id; anything else falls
            // through to the failure handling below.
            if (result.getCode() == 0 && (result.getData() != null) &&
                    !TextUtils.isEmpty(result.getData().getLicenseId())) {
                LogUtils.d("4013");//请求成功

                //更新数据库
                AppIdentifyInfo appIdentifyInfo = IdentifyDatabase.getInstance(context).identifyInfoDao().getAppInfoByPackageName(packageName);
                //1.查询本地缓存是否有数据
                //2.服务端返回数据是否与本地数据一致
                if (appIdentifyInfo == null || TextUtils.isEmpty(appIdentifyInfo.getLicenceCode())//不存在该app的licensecode
                        || "NULL".equalsIgnoreCase(appIdentifyInfo.getLicenceCode())//licensecode为NULL
                        || !result.getData().getLicenseId().equalsIgnoreCase(appIdentifyInfo.getLicenceCode())//服务端与本地数据不同
                ) {
                    String errorReason = "";
                    if (appIdentifyInfo == null) {
                        errorReason = "4014";//数据库中不存在该app的licensecode
                    } else if (TextUtils.isEmpty(appIdentifyInfo.getLicenceCode())) {
                        errorReason = "4015";//licensecode为空：数据库中不存在该app的licensecode
                    } else if ("NULL".equalsIgnoreCase(appIdentifyInfo.getLicenceCode())) {
                        errorReason = "4016";//licensecode为NULL
                    } else {
                        errorReason = "4017";//服务端与本地数据不同

                    }

                    LogUtils.d("4018:" + errorReason);

                    // insertAppInfo returns the new row, so the refresh below always has a
                    // non-null object to update.
                    if (appIdentifyInfo == null) {
                        appIdentifyInfo = insertAppInfo(context, packageName, result.getData().getLicenseId(), result);
                    } else {
                        updateAppInfo(context, packageName, result.getData().getLicenseId(), result, appIdentifyInfo);
                    }
                }


                LogUtils.d("4019");//刷新缓存有效期
                //保存以下数据的目的是为了下次能够继续使用本次缓存
                appIdentifyInfo.setCreateTime(new Date().getTime() / 1000);
                // The cache window is refreshed on every success, even when the licence code was
                // unchanged, with a floor of 300 seconds. An expireIn of 120 stores 300; an
                // expireIn of 3600 stores 3600.
                appIdentifyInfo.setCacheValidity(result.getData().getExpireIn() >= 300 ? result.getData().getExpireIn() : 300);//最小有效时间为5分钟
                IdentifyDatabase.getInstance(context).identifyInfoDao().update(appIdentifyInfo);


                // After a successful query the package is dropped from CacheDelayInternet.
                CacheDelayInternet.getInstance().remove(packageName);
                return getDUIDByLicenceCode(context, packageName, appIdentifyInfo.getLicenceCode());
            }

            // Code 0 with missing data or an empty license id is only logged and leaves
            // CacheDelayInternet untouched.
            if (result.getCode() == 0) {
                LogUtils.i(packageName + ":3008");
            } else {
                LogUtils.i(packageName + ":3007:" + result.getCode());
                DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4011:" + result.getCode(), 0);
                // The four signature and app-existence codes update CacheDelayInternet with flag
                // 0; any other nonzero code uses flag 1, as network errors in getAppDeveloperInfo
                // do. How a flag affects later canConnectInternet calls is decided inside
                // CacheDelayInternet.
                if (result.getCode() == IdentifyConstants.Information.RESPONSE_CODE_INVALID_SIGNATURE || result.getCode() == IdentifyConstants.Information.RESPONSE_CODE_INVALID_APP_SIGNATURE
                        || result.getCode() == IdentifyConstants.Information.RESPONSE_CODE_APP_NOT_EXIST || result.getCode() == IdentifyConstants.Information.RESPONSE_CODE_MISSING_APP_SIGNATURE) {
                    CacheDelayInternet.getInstance().updateData(packageName, 0, result.getMessage());
                    LogUtils.i(packageName + ":3044");
                } else {
                    CacheDelayInternet.getInstance().updateData(packageName, 1, result.getMessage());
                    LogUtils.i(packageName + ":3043");
                }
            }
        }
        // Also reached when getAppDeveloperInfo returned null, in which case no timing is
        // reported.
        return "";
    }

    private boolean canFetchFromNet(Context context, String packageName) {
        boolean isConnected = NetworkUtils.isConnected(context);
        if (!isConnected) {
            LogUtils.i(packageName + ": 3012");
            return false;
        }

        // The setting defaults to 0 when it is absent, and only a value of exactly 1 allows a
        // network query.
        int userSetup = Settings.Secure.getInt(context.getContentResolver(), IdentifyConstants.Information.User_SetUp_Complete, 0);
        if (userSetup != 1) {
            LogUtils.i(packageName + ": 3013:" + userSetup);
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private ApiResult<AppDeveloperResponse> getAppDeveloperInfo(AppDeveloperRequest appDeveloperRequest, String packageName, Context context) {
        String url = ApiUtil.getHost() + IdentifyConstants.CommonUrl.API_SERVICE_HOST;
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(url).addApplicationJsonBody(appDeveloperRequest);
        // executeForString runs the POST synchronously on the calling thread and returns either a
        // string result or an error.
        ANResponse anResponse = builder.build().executeForString();

        if (anResponse != null && anResponse.getResult() != null) {
            Type type = new TypeToken<ApiResult<AppDeveloperResponse>>() {
            }.getType();
            // The body is parsed by Gson into the generic ApiResult type; a malformed body makes
            // fromJson throw, and that exception is not caught in this method.
            return (ApiResult<AppDeveloperResponse>) new Gson().fromJson((String) anResponse.getResult(), TypeToken.get(type));
        } else if (anResponse != null && anResponse.getError() != null) {
            LogUtils.i(packageName + ": 3010: " + anResponse.getError().getErrorCode() + ", 3010: " + anResponse.getError().getErrorDetail());
            LogUtils.d("000  " + anResponse.getError());

            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4003: " + anResponse.getError().getErrorCode(), 0);

            // A transport error is reported as "-4003" with its code and passes flag 1 to
            // CacheDelayInternet before null is returned.
            CacheDelayInternet.getInstance().updateData(packageName, 1, anResponse.getError().getErrorDetail());


            return null;
        } else {
            // Neither a result nor an error was produced; this case is only logged.
            LogUtils.i(packageName + ": 3011");
            return null;
        }
    }

    private AppIdentifyInfo insertAppInfo(Context context, String packageName, String licenceCode, ApiResult<AppDeveloperResponse> result) {
        //不存在该app的licensecode
        LogUtils.d("4020");
        //保存以下数据的目的是为了下次能够继续使用本次缓存
        AppIdentifyInfo appIdentifyInfo = new AppIdentifyInfo();
        appIdentifyInfo.setPackageName(packageName);
        appIdentifyInfo.setLicenceCode(licenceCode);
        appIdentifyInfo.setCreateTime(new Date().getTime() / 1000);

        // Here "NULL" is compared case-sensitively. The expiry from the response is used only when
        // it is at least 300 seconds; otherwise 300 is stored. When result is non-null, its data
        // must be non-null, which the only caller guarantees by its success check.
        long effectiveTime = 0;
        if (!"NULL".equals(licenceCode)
                && result != null && (result.getData().getExpireIn() >= 300)) {
            effectiveTime = result.getData().getExpireIn();//有效时间
        } else {
            effectiveTime = 300;//默认时间（有效时间）
        }
        appIdentifyInfo.setCacheValidity(effectiveTime);

        LogUtils.d("4021:" + licenceCode + " 4021:" + packageName);
        if (result != null) {
            appIdentifyInfo.setMessage(result.getMessage());
        }

        // The inserted row is returned so queryDUIDFromNet can refresh and update it.
        IdentifyDatabase.getInstance(context).identifyInfoDao().insert(appIdentifyInfo);
        return appIdentifyInfo;
    }

    /**
     * Mutates the caller's row in place, so the refresh in queryDUIDFromNet sees the new licence
     * code. The validity uses the same rule as insertAppInfo.
     */
    private void updateAppInfo(Context context, String packageName, String licenceCode, ApiResult<AppDeveloperResponse> result, AppIdentifyInfo appIdentifyInfo) {
        appIdentifyInfo.setLicenceCode(licenceCode);
        appIdentifyInfo.setCreateTime(new Date().getTime() / 1000);
        long effectiveTime = 0;
        if (!"NULL".equals(licenceCode)
                && result != null && (result.getData().getExpireIn() >= 300)) {
            effectiveTime = result.getData().getExpireIn();//有效时间
        } else {
            effectiveTime = 300;//默认时间（有效时间）
        }
        appIdentifyInfo.setCacheValidity(effectiveTime);
        LogUtils.d("4022" + licenceCode + " 4022" + packageName);
        IdentifyDatabase.getInstance(context).identifyInfoDao().update(appIdentifyInfo);
    }

    /**
     * obtain the duid by licenceCode directly，
     *
     * @param context     context
     * @param packageName from the requester
     * @param licenceCode from the requester
     * @return the get duid.
     */
    private String getDUIDByLicenceCode(Context context, String packageName, String licenceCode) {
        // An empty licence code is reported as "-4012" and yields an empty DUID without touching
        // the developer table.
        if (TextUtils.isEmpty(licenceCode)) {
            LogUtils.i(packageName + ":" + "3006");
            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4012", 0);
            return "";
        }


        // DUIDs are stored per user; a negative user id is reported as "-4013".
        int userID = UserIdUtils.getCurrentUserId(context);
        if (userID < 0) {
            LogUtils.i("4009");
            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4013", 0);
            return "";
        }

        // The lookup key is the licence code plus user id, so different packages with the same
        // licence code on the same user get the same DUID.
        DeveloperIdentifyInfo developerIdentifyInfo = IdentifyDatabase.getInstance(context).identifyInfoDao().getDeveloperInfoByLicenceCode(licenceCode, userID);

        // A missing row is inserted and a row with an empty DUID is updated; either way a freshly
        // generated value is stored and returned.
        if (developerIdentifyInfo == null || TextUtils.isEmpty(developerIdentifyInfo.getDUID())) {
            LogUtils.d("4010");
            String result = createDUID(licenceCode, packageName);

            //no one, insert directly
            if (developerIdentifyInfo == null) {
                developerIdentifyInfo = new DeveloperIdentifyInfo();
                developerIdentifyInfo.setLicenceCode(licenceCode);
                developerIdentifyInfo.setUserId(userID);
                developerIdentifyInfo.setDUID(result);

                IdentifyDatabase.getInstance(context).identifyInfoDao().insert(developerIdentifyInfo);
            } else {//update
                developerIdentifyInfo.setDUID(result);
                developerIdentifyInfo.setUserId(userID);

                IdentifyDatabase.getInstance(context).identifyInfoDao().update(developerIdentifyInfo);
            }
            return result;
        } else {
            LogUtils.d("4011");
            return developerIdentifyInfo.getDUID();
        }
    }

    /**
     * @param licenceCode from the requester
     * @param packageName from the requester
     * @return the get duid.
     */
    private String createDUID(String licenceCode, String packageName) {
        if (TextUtils.isEmpty(licenceCode)) {
            LogUtils.i(packageName + ":" + "3009");
            DcsHelper.trackGetIDFailStatic(packageName, IdentifyConstants.Type.Type_DUID_NUMBER, System.currentTimeMillis(), "-4014", 0);
            return "";
        }

        // The DUID joins three parts: the generated UUID string, the first 16 characters of the
        // uppercase SHA-1 of the licence code, and the last 16 characters of the uppercase MD5 of
        // the first two parts combined.
        String headOfDUID = AppUtils.generateUUID();
        String SHA1 = EnDecodeUtils.SHA1(licenceCode).substring(0, 16).toUpperCase();
        StringBuilder DUIDSB = new StringBuilder(headOfDUID).append(SHA1);
        String MD5 = EnDecodeUtils.MD5(DUIDSB.toString()).toUpperCase();
        DUIDSB.append(MD5.substring(MD5.length() - 16));
        return DUIDSB.toString();
    }
}
