/*
 * Holds one row of OAID permission state for one package under one user id: user and cloud status
 * values, whether the OAID was already acquired, a dialog limit, a risk status and an ECM strategy
 * status, all as plain ints. The DAO implementation fills it through the setters when reading a
 * cursor row and reads it through the getters when binding insert, update and delete statements,
 * so each field maps to the column of the same name in oaid_status_info.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.annotation.Keep;

@Keep
public class OAIDStatusInfo {

    /**包名*/
    private String packageName;

    /**用户id*/
    private int userId;

    private int oaidStatusByUser;

    private int oaidStatusByCloud;

    /**该包名下，是否已经获取过oaid*/
    private int hasAcquiredOaid;

    /**针对oaid弹窗的限制*/
    private int oaidDialogLimit;

    /**记录包名下是否是oaid风险应用*/
    private int oaidRiskStatus;

    /**ECM下的oaid控制策略状态*/
    private int oaidStatusECM;


    public int getHasAcquiredOaid() {
        return hasAcquiredOaid;
    }

    public int getOaidDialogLimit() {
        return oaidDialogLimit;
    }

    public int getOaidRiskStatus() {
        return oaidRiskStatus;
    }

    public int getOaidStatusByCloud() {
        return oaidStatusByCloud;
    }

    public int getOaidStatusByUser() {
        return oaidStatusByUser;
    }

    public int getOaidStatusECM() {
        return oaidStatusECM;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }

    public void setHasAcquiredOaid(int hasAcquiredOaid) {
        this.hasAcquiredOaid = hasAcquiredOaid;
    }

    public void setOaidDialogLimit(int oaidDialogLimit) {
        this.oaidDialogLimit = oaidDialogLimit;
    }

    public void setOaidRiskStatus(int oaidRiskStatus) {
        this.oaidRiskStatus = oaidRiskStatus;
    }

    public void setOaidStatusByCloud(int oaidStatusByCloud) {
        this.oaidStatusByCloud = oaidStatusByCloud;
    }

    public void setOaidStatusByUser(int oaidStatusByUser) {
        this.oaidStatusByUser = oaidStatusByUser;
    }

    public void setOaidStatusECM(int oaidStatusECM) {
        this.oaidStatusECM = oaidStatusECM;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }


    /**
     * Builds JSON by string concatenation, not through a JSON library. packageName and userId are
     * written as quoted strings and the other ints as bare numbers, and the ECM field goes out
     * under the key oaidEcmType. For example, packageName a.b, userId 0 and every status -1 give
     * {"packageName":"a.b","userId":"0","oaidStatusByUser":-1,...,"oaidEcmType":-1}.
     */
    public String toJsonString() {
        return "{" +
                "\"packageName\":" + "\"" + packageName + "\"" +
                ",\"userId\":" + "\"" + userId + "\"" +
                ",\"oaidStatusByUser\":" + oaidStatusByUser +
                ",\"oaidStatusByCloud\":" + oaidStatusByCloud +
                ",\"hasAcquiredOaid\":" + hasAcquiredOaid +
                ",\"oaidDialogLimit\":" + oaidDialogLimit +
                ",\"oaidRiskStatus\":" + oaidRiskStatus +
                ",\"oaidEcmType\":" + oaidStatusECM +
                "}";
    }
}
