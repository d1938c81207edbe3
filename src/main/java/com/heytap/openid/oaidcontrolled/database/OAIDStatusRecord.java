/*
 * Holds one row of oaid_status_record: a package name and its OAID status int. Reads build it
 * through the two-argument constructor, and writes read it through the getters.
 */
package com.heytap.openid.oaidcontrolled.database;

import androidx.annotation.Keep;

@Keep
public class OAIDStatusRecord {

    public OAIDStatusRecord(String pkgName, int oaidStatus) {
        this.pkgName = pkgName;
        this.oaidStatus = oaidStatus;
    }

    /**包名*/
    private String pkgName;

    /**oaid状态*/
    private int oaidStatus;

    public int getOaidStatus() {
        return oaidStatus;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setOaidStatus(int oaidStatus) {
        this.oaidStatus = oaidStatus;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }
}
