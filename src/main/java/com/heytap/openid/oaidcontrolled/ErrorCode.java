/*
 * Collects negative integer error codes in thousand-wide bands. -1000 to -1003 cover the caller's
 * provider permissions and content provider client failures. -2000 and -2001 cover payloads that
 * can't be cast. The band from -3000 covers flow errors and the band from -4000 covers framework
 * errors. In this package the provider logs the two permission codes when a caller lacks a
 * permission, and the two cast codes when parsing a pushed status map fails. The provider's
 * MARKET_PERMISSION string is the SECURITY permission, which is why the MARKET-named code carries
 * a SECURITY comment.
 */
package com.heytap.openid.oaidcontrolled;

/**
 * Holds only public static final int fields, so code reads them as ErrorCode.NAME and never needs
 * an instance.
 */
public class ErrorCode {

    // 调用方没有SETTINGS权限
    public static final int ERR_PROVIDER_CALL_HAVE_NO_SETTINGS_PERMISSION = -1000;
    // 调用方没有SECURITY权限
    public static final int ERR_PROVIDER_CALL_HAVE_NO_MARKET_PERMISSION = -1001;

    // 获取系统cp的client失败
    public static final int ERR_ACQUIRE_CP_CLIENT_FAILED = -1002;
    // 调用系统cp的client失败
    public static final int ERR_CP_CLIENT_CALL_FAILED = -1003;

    // 报文投放异常
    public static final int ERR_PUSH_OAID_STATUS_CAST_NOT_MAP = -2000;
    /**
     * The provider logs this when the single-user status map fails with anything other than a
     * JsonParseException; in both multi-app branches every failure is logged as
     * ERR_PUSH_OAID_STATUS_CAST_NOT_MAP instead.
     */
    public static final int ERR_PUSH_OAID_STATUS_CAST_EXCEPTION = -2001;

    // 流程错误码
    public static final int ERR_CHECK_PACKAGE_INVALID = -3000;
    /**
     * Flow codes run from -3000 down to -3032 with no gaps, one step per constant, so the next
     * flow code would take -3033.
     */
    public static final int ERR_NO_CALLING_PACKAGE_INFO = -3001;
    public static final int ERR_CANNOT_DISMISS_KEYGUARD = -3002;
    public static final int ERR_GET_HAS_UPGRADED = -3003;
    public static final int ERR_WRITE_HAS_UPGRADED = -3004;
    public static final int ERR_GET_MULTI_PACKAGE_NAME_FAIL = -3005;
    public static final int ERR_GET_MULTI_PACKAGE_NAME_EXCEPTION = -3006;
    public static final int ERR_NO_CALLING_PACKAGE_INFO_EXCEPTION = -3007;
    public static final int ERR_OS_VERSION_UPGRADED_EXCEPTION = -3008;
    public static final int ERR_ADD_SYSTEM_FLAG_EXCEPTION = -3009;
    public static final int ERR_UPDATE_OAID_DIALOG_LIMIT_EXCEPTION = -3010;
    public static final int ERR_THREAD_WAIT_MAX_TIME = -3011;
    public static final int ERR_INTERRUPT_THREAD_WHEN_PUSH_OAID_STATUS = -3012;
    public static final int ERR_EXCEPTION_WHEN_PUSH_OAID_STATUS = -3013;
    public static final int ERR_EXCEPTION_WHEN_PUSH_OAID_STATUS_WHEN_CAST_JSON = -3014;
    public static final int ERR_EXCEPTION_WHEN_GET_ALL_OAID_STATUS = -3015;
    public static final int ERR_TRACK_PARSE_FAIL = -3016;
    public static final int ERR_GET_NEXT_TRACK_TIME = -3017;
    public static final int ERR_SAVE_NEXT_TRACK_TIME = -3018;
    public static final int ERR_TRACK_NETWORK_TIME_CONSUME_EXCEPTION = -3019;
    public static final int ERR_TRACK_GET_ID_FAIL_EXCEPTION = -3020;
    public static final int ERR_TRACK_INTERFACE_RECORD_EXCEPTION = -3021;
    public static final int ERR_HANDLER_RECEIVER_EXCEPTION = -3022;
    public static final int ERR_DELETE_PKG_OAID_STATUS_DATA_EXCEPTION = -3023;
    public static final int ERR_RESET_OAID_STATUS_DIALOG_LIMIT_EXCEPTION = -3024;
    public static final int ERR_RESOLVED_SETTINGS_ACTIVITY_EXCEPTION = -3025;
    public static final int ERR_RESOLVED_FRAMEWORK_METHOD_EXCEPTION = -3026;
    /**
     * -3027 to -3029 and -3030 to -3032 each follow the same order as -3017 and -3018: a get
     * failure, then a save failure, with an exception code after each pair.
     */
    public static final int ERR_GET_OAID_TRACK_TIME = -3027;
    public static final int ERR_SAVE_OAID_TRACK_TIME = -3028;
    public static final int ERR_TRACK_OAID_EXCEPTION = -3029;
    public static final int ERR_GET_OAID_HASH_TRACK_TIME = -3030;
    public static final int ERR_SAVE_OAID_HASH_TRACK_TIME = -3031;
    public static final int ERR_TRACK_OAID_HASH_EXCEPTION = -3032;

    // 框架错误码
    public static final int ERR_JNI_PCBA_IS_NULL = -4000;
    /**
     * Framework codes run from -4000 down to -4017 with no gaps.
     */
    public static final int ERR_OAID_CLOSE_BY_USER = -4001;
    public static final int ERR_OAID_CLOSE_BY_CLOUD = -4002;
    public static final int ERR_NO_DUID_CACHE_AND_SERVER_ERROR = -4003;
    public static final int ERR_NO_DUID_CACHE_AND_NO_NET = -4004;
    public static final int ERR_APK_INTERFACE_AUTHENTICATE_INVALID = -4005;
    public static final int ERR_FRAMEWORK_INTERFACE_NOT_SUPPORT = -4006;
    public static final int ERR_FRAMEWORK_INTERFACE_EXCEPTION = -4007;
    public static final int ERR_NOT_CONTAIN_GUID_APID_BLACKLIST = -4008;
    public static final int ERR_NO_APK_INFO_AND_FIRST_GET_DUID_LIMITED = -4009;
    public static final int ERR_HAS_APK_INFO_AND_LICENCE_CODE_NULL_AND_LIMITED = -4010;
    public static final int ERR_SERVE_ERROR = -4011;
    public static final int ERR_HAS_APK_INFO_AND_LICENCE_CODE_EMPTY_AND_DUID_VALID = -4012;
    public static final int ERR_HAS_APK_INFO_AND_LICENCE_CODE_NOT_NULL_AND_DUID_VALID_AND_USER_ID_INVALID = -4013;
    public static final int ERR_LICENCE_CODE_NULL = -4014;
    public static final int ERR_ADD_ON_NO_ADD_SYSTEM_FLAG = -4015;
    public static final int ERR_ADD_ON_NO_GET_APP_ID = -4016;
    public static final int ERR_ADD_ON_NO_GET_CURRENT_USER_ID = -4017;

}
