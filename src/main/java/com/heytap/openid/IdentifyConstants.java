/*
 * Constants shared by the OpenID service. They cover the type names clients pass to getOpenId and
 * the numeric codes those types are tracked under, plus result values, the service's package,
 * class and bind action, response codes, cache bounds and settings keys.
 */
package com.heytap.openid;

public interface IdentifyConstants {
    public static final int ADVERTISE_ID_STATUS_ON = 1;
    /**
     * Settings.Secure key that IdentifyBinder reads for OUID_STATUS when OAID control is off. A
     * value equal to ADVERTISE_ID_STATUS_ON, which is also the default when unset, yields TRUE.
     */
    public static final String ADVERTISE_ID_SWITCH = "openid_toggle";
    public static final String FALSE = "FALSE";
    /**
     * TRUE and FALSE are returned as the result string of an OUID_STATUS request.
     */
    public static final String TRUE = "TRUE";

    public interface AppUUID {
        public static final String FILE_NAME = "appData";
        public static final String KEY_APP_UUID = "appUUID";
    }

    /**
     * The switch in IdentifyBinder.getOpenIdInternal matches each name exactly. Each name's
     * _NUMBER partner is the typeNumber passed to tracking, and Type_ALL_ID_NUMBER is used when
     * package or signature validation fails.
     */
    public interface Type {
        public static final String Type_ALL_ID_NUMBER = "3146";
        public static final String Type_APID = "APID";
        public static final String Type_APID_NUMBER = "3145";
        public static final String Type_AUID = "AUID";
        public static final String Type_AUID_NUMBER = "3144";
        public static final String Type_DUID = "DUID";
        public static final String Type_DUID_NUMBER = "3143";
        public static final String Type_GUID = "GUID";
        public static final String Type_GUID_NUMBER = "3140";
        public static final String Type_OUID = "OUID";
        public static final String Type_OUID_NUMBER = "3141";
        public static final String Type_OUID_Status = "OUID_STATUS";
        public static final String Type_OUID_Status_NUMBER = "3142";
    }

    public interface Result {
        /**
         * Returned in place of an OUID when the OAID permission is not granted. IdentifyBinder
         * treats it like an empty result when deciding success.
         */
        public static final String RESULT_DEFAULT = "0000000000000000000000000000000000000000000000000000000000000000";
        /**
         * Also serves as the error code tracked for a successful request.
         */
        public static final String RESULT_EMPTY = "";
        public static final String RESULT_EMPTY_FOR_CACHE = "NULL";
    }

    public interface Information {
        public static final int DEFAULT_CODE = 0;
        public static final String OpenID_PackageName = "com.heytap.openid";
        public static final String OpenID_ServiceClass = "com.heytap.openid.IdentifyService";
        /**
         * IdentifyService holds its own copy of this value, so changing it here alone does not
         * change which intents the service accepts.
         */
        public static final String OpenID_Service_Action = "action.com.heytap.openid.OPEN_ID_SERVICE";
        public static final int OpenID_min_VersionCode = 1;
        public static final int RESPONSE_CODE = 0;
        public static final int RESPONSE_CODE_APP_NOT_EXIST = 20050;
        public static final int RESPONSE_CODE_INVALID_APP_SIGNATURE = 20056;
        public static final int RESPONSE_CODE_INVALID_SIGNATURE = 20004;
        public static final int RESPONSE_CODE_MISSING_APP_SIGNATURE = 20055;
        public static final int RIGHT_CODE = 1;
        public static final String SYSTEM_APP = "android.uid.system:1000";
        public static final String User_SetUp_Complete = "user_setup_complete";
    }

    public interface Cache {
        public static final int CONNECT_FAIL = 1;
        public static final int DEBUT_CACHE_SECONDS = 300;
        public static final int DEFAULT_CACHE_SECONDS = 300;
        public static final int MAX_CACHE = 27;
        public static final int MIN_CACHE = 1;
        public static final int MULTIPLE = 3;
        public static final int RESPONSE_OK = 0;
    }

    public interface Biz {
        public static final String BIZ_NO = "1000007";
    }

    public interface CommonUrl {
        public static final String API_SERVICE_HOST = "/api/client/open/query-app-developer";
    }

    public interface HelpFormatter {
        public static final String DEFAULT_OPT_PREFIX = "-";
    }

    public interface DeviceType {
        public static final String TYPE_PHONE = "phone";
        public static final String TYPE_TV = "tv";
        public static final String TYPE_WATCH = "watch";
    }
}
