package com.heytap.openid.oaidcontrolled.permisson;

import android.os.Bundle;

import androidx.annotation.IntDef;

import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * OAID权限处理类
 */
public interface OAIDPermissionHandler {


    /**
     * 获取 OAID status
     */
    int OAID_STATUS_NOT_SET = -1;
    /**
     * -1 marks a status that was never set, which is distinct from 0, where the switch is off. The
     * risk and ECM groups below also use -1, there as their default.
     */
    int OAID_STATUS_CLOSE = 0;
    int OAID_STATUS_ON = 1;

    /**
     * Source retention means only lint checks these sets; at runtime any int passes, so code
     * reading stored values must cope with numbers outside them.
     */
    @IntDef({OAID_STATUS_CLOSE, OAID_STATUS_ON, OAID_STATUS_NOT_SET})
    @Retention(RetentionPolicy.SOURCE)
    @interface OAIDStatusValue {
    }

    /**
     * 是否已获取到OAID
     */
    int HAS_NOT_ACQUIRE_OAID = 0;
    int HAS_ACQUIRE_OAID = 1;

    @IntDef({HAS_NOT_ACQUIRE_OAID, HAS_ACQUIRE_OAID})
    @Retention(RetentionPolicy.SOURCE)
    @interface AcquiredOAIDStatus {
    }

    /**
     * 是否展示OAID通知
     */
    int OAID_DIALOG_NO_LIMIT = -1;
    /**
     * Here -1 means no limit rather than unset, and this set has no 0 value.
     */
    int OAID_DIALOG_LIMIT = 1;

    @IntDef({OAID_DIALOG_NO_LIMIT, OAID_DIALOG_LIMIT})
    @Retention(RetentionPolicy.SOURCE)
    @interface OAIDDialogValue {
    }

    /**
     * 是否“风险识别”关闭
     */
    int RISK_STATUS_CLOSE = 0;
    int RISK_STATUS_ON = 1;
    int RISK_STATUS_DEFAULT = -1;

    @IntDef({RISK_STATUS_DEFAULT, RISK_STATUS_CLOSE, RISK_STATUS_ON})
    @Retention(RetentionPolicy.SOURCE)
    @interface OAIDRiskStatusValue {
    }

    /**
     * 是否“发现本机被破解并篡改”授权
     */
    int ECM_STATUS_CLOSE = 0;
    int ECM_STATUS_ON = 1;
    int ECM_STATUS_DEFAULT = -1;

    @IntDef({ECM_STATUS_CLOSE, ECM_STATUS_ON, ECM_STATUS_DEFAULT})
    @Retention(RetentionPolicy.SOURCE)
    @interface OAIDStatusECMValue {
    }

    /**
     * AppStore向市场设置OAID结果
     */
    int RESULT_MARKET_SET_FAIL_CHANGE_BY_USER = -101;
    /**
     * Every failure code is negative and success is 200, so the sign alone separates failure from
     * success.
     */
    int RESULT_MARKET_SET_FAIL_OAID_ACQUIRED = -102;
    int RESULT_MARKET_SET_FAIL_NOT_FIRST_SET = -103;
    int RESULT_MARKET_SET_OK = 200;

    /**
     * Grant is 0 and denial is -1, unlike the market results above, where success is 200.
     */
    int DENIED_PERMISSION = -1;
    int GRANT_PERMISSION = 0;

    /**
     * Several groups share -1, 0 and 1, so this annotation is the only thing marking which meaning
     * a returned int carries.
     */
    @IntDef({RESULT_MARKET_SET_FAIL_CHANGE_BY_USER, RESULT_MARKET_SET_FAIL_OAID_ACQUIRED, RESULT_MARKET_SET_FAIL_NOT_FIRST_SET, RESULT_MARKET_SET_OK})
    @Retention(RetentionPolicy.SOURCE)
    @interface PermissionResult {
    }

    /**
     * 根据包名和用户id获取OAID权限
     *
     * @param pkg           包名
     * @param userId        用户id
     * @return int
     */
    @PermissionResult
    int getOAIDPermission(String pkg, int userId);

    /**
     * 根据OAID状态记录类获取OAID权限
     *
     * @param oaidStatusInfo oaidStatusInfo
     * @return int
     */
    @PermissionResult
    int getOAIDPermission(OAIDStatusInfo oaidStatusInfo);

    /**
     * 获取任务中心按钮样式
     *
     * @param oaidStatusInfo oaidStatusInfo
     * @return 任务中心按钮样式
     */
    int getStrengthenButtonType(OAIDStatusInfo oaidStatusInfo);

    /**
     * 根据应用包名以及用户id获取OAID记录
     *
     * @param packageName 包名
     * @param userId      用户id
     * @return oaidStatusInfo
     */
    OAIDStatusInfo getOAIDStatusInfo(String packageName, int userId);

    /**
     * 获取所有oaid状态信息
     *
     * @return oaid状态信息
     */
    Bundle getAllOAIDStatus();

    /**
     * 获取所有oaid记录
     *
     * @return oaid记录
     */
    Bundle getAllOAIDStatusRecord();

    /**
     * 推送OAID状态
     *
     * @param bundle bundle
     * @return bundle
     */
    Bundle pushOAIDStatus(Bundle bundle);

    /**
     * 更改 “发现本机被破解并篡改” 授权。
     *
     * @param packageName 包名
     * @param userId      用户id
     * @param ecmStatus   ecmStatus
     * @return bundle
     */
    Bundle updateOAIDEcmType(String packageName, int userId, int ecmStatus);

    /**
     * 更改“风险识别权限”授权
     *
     * @param packageName packageName
     * @param userId      userId
     * @param riskStatus  riskStatus
     * @return bundle
     */
    Bundle updateOAIDRiskStatus(String packageName, int userId, int riskStatus);

    /**
     * 批量更新oaid状态
     */
    void updateOAIDStatus(Map<String, Integer> params, int userId);

    /**
     * 更新oaid是否已获取
     */
    void updateHasAcquiredOAID(String packageName, int userId);

    /**
     * 更新oaid权限弹窗次数
     */
    void updateOAIDDialogLimit(String packageName, int userId,int oaidDialogLimit);
}
