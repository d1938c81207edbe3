/*
 * Holds integer codes for the OAID controlled feature, grouped by range. 1000 and 1001 report
 * whether storing a risk or ECM status succeeded. Values from 10000 mark debug events around
 * permission requests. Values from 20000 mark branches of the authorization flow. The provider in
 * this package puts SET_RISK_STATUS_FAIL under the "code" key of its reply, and passes
 * INFO_NOT_SUPPORT_OAID_CONTROLLED and INFO_NOT_SET_OAID_RISK_CONTROLLED to its log calls.
 */
package com.heytap.openid.oaidcontrolled;

/**
 * As interface fields these constants are implicitly public static final, so callers read them as
 * DebugCode.NAME without an instance.
 */
public interface DebugCode {

    // OAID状态存库设置成功
    int SET_RISK_STATUS_SUCCESSFUL = 1000;
    // OAID状态存库设置失败
    int SET_RISK_STATUS_FAIL = 1001;

    // 调试码
    // 无OAID状态数据
    int DEBUG_NO_OAID_STATUS_INFO = 10000;
    // 授予OAID权限
    int DEBUG_GRANT_OAID_PERMISSION = 10001;
    // 拒绝OAID权限
    int DEBUG_DENY_OAID_PERMISSION = 10002;
    // 请求权限时调用方包已卸载
    int DEBUG_CALLING_PACKAGE_UNINSTALLED_WHILE_REQUEST_PERMISSION = 10003;
    // 触发添加系统权限
    int DEBUG_ADD_SYSTEM_FLAG_START = 10004;
    // 添加系统权限成功
    int DEBUG_ADD_SYSTEM_FLAG_SUCCESS = 10005;
    // 请求权限时获取调用方信息发生异常
    int DEBUG_CALLING_PACKAGE_UNINSTALLED_WHILE_REQUEST_PERMISSION_EXCEPTION = 10006;

    // OAID流程分支
    // 无OAID权限
    int INFO_NO_OAID_PERMISSION = 20000;
    // 未找到调用方包信息
    int INFO_NO_CALLING_PACKAGE_INFO = 20001;
    // 因已授权或弹窗次数限制，不展示弹窗
    int INFO_DIALOG_NOT_SHOW_BECAUSE_GRANT_PERMISSION_OR_DIALOG_LIMIT = 20002;
    // 授权弹窗展示
    int INFO_DIALOG_SHOW = 20003;
    // 锁屏时不允许授权
    int INFO_AUTHORIZATION_NOT_ALLOWED_WHEN_SCREEN_LOCKED = 20004;
    // 授权允许
    int INFO_AUTHORIZATION_ALLOWED = 20005;
    // 授权拒绝
    int INFO_AUTHORIZATION_DENY = 20006;
    // 强化管控允许
    int INFO_STRENGTHEN_ALLOW = 20007;
    // 强化管控拒绝
    int INFO_STRENGTHEN_DENY = 20008;
    // 不进行强化管控
    int INFO_NOT_STRENGTHEN = 20009;
    // 权限管控拒绝
    int INFO_PERMISSION_DENY = 20010;
    // 权限管控允许
    int INFO_PERMISSION_ALLOWED = 20011;
    // 弹窗时有锁屏，则销毁
    int INFO_SCREEN_LOCKED_DISMISS = 20012;
    
    /**
     * Values 20013 to 20015 continue the info range in sequence, so a new info code must not reuse
     * them.
     */
    int INFO_RESULT_MARKET_SET_FAIL_CHANGE_BY_USER = 20013;
    int INFO_RESULT_MARKET_SET_FAIL_OAID_ACQUIRED = 20014;
    int INFO_RESULT_MARKET_SET_FAIL_NOT_FIRST_SET = 20015;

    /**
     * The next value defined is 20018, so 20017 is not assigned among these codes.
     */
    int INFO_SAVE_OAID_STATUS_FINISH = 20016;
    // 开始升级处理
    int INFO_START_UPGRADED = 20018;
    // 升级处理结束
    int INFO_END_UPGRADED = 20019;
    // 开始设置结果
    int INFO_START_SET_RESULT = 20020;
    // 设置结果结束
    int INFO_END_SET_RESULT = 20021;
    // 删除包的OAID状态数据
    int INFO_DELETE_PKG_OAID_STATUS_DATA = 20022;
    // 重置OAID授权弹窗次数
    int INFO_RESET_OAID_STATUS_DIALOG_LIMIT = 20023;
    // 批量删除多包的OAID状态数据
    int INFO_DELETE_MULTI_PKG_OAID_STATUS_DATA = 20024;
    // 无UID信息
    int INFO_NO_UID_INFO = 20025;
    // 删除包的OAID状态记录
    int INFO_DELETE_PKG_OAID_STATUS_RECORD = 20026;
    // 设置支持OAID授权管控
    int INFO_SETTINGS_SUPPORT_OAID_CONTROLLED = 20027;
    // 非系统升级，不进行OAID授权管控处理
    int INFO_NOT_OS_UPGRADE_NOT_OAID_CONTROLLED = 20028;
    // 不展示OAID授权管控UI
    int INFO_NOT_SHOW_UI_NOT_OAID_CONTROLLED = 20029;
    // 不支持OAID授权管控
    int INFO_NOT_SUPPORT_OAID_CONTROLLED = 20030;
    // 不允许设置OAID风险状态
    int INFO_NOT_SET_OAID_RISK_CONTROLLED = 20031;
    // 调用方包名不符，不允许设置OAID风险状态
    int INFO_NOT_SET_OAID_RISK_PACKAGE_CONTROLLED = 20032;

}
