/*
 * One whitelist entry as read from the claim JSON: an app id, a package name, nested package info
 * and an int security level.
 */
package com.heytap.osec.kms.service.whitelist;

public class AppWhiteListItem {

    /**
     * Gson fills these fields by name, so the underscored names must match the JSON keys; a
     * renamed field stays null or 0.
     */
    private String app_id;
    private String package_name;
    private AppWhiteListItemPkgInfo package_info;
    private int sec_level;

    public String getApp_id() {
        return app_id;
    }

    public AppWhiteListItemPkgInfo getPackage_info() {
        return package_info;
    }

    public String getPackage_name() {
        return package_name;
    }

    public int getSec_level() {
        return sec_level;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setPackage_info(AppWhiteListItemPkgInfo package_info) {
        this.package_info = package_info;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public void setSec_level(int sec_level) {
        this.sec_level = sec_level;
    }
}
