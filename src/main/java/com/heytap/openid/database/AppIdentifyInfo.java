/*
 * Room entity mapped to the app_info table: one row per package name, which the schema in
 * IdentifyDatabase_Impl makes the primary key, holding a licence code, a creation time, a cache
 * validity and an optional message. It is a plain getter/setter bean that IdentifyInfoDao_Impl
 * fills from cursors and binds into statements.
 */
package com.heytap.openid.database;

import androidx.room.Entity;

@Entity(tableName = "app_info")
public class AppIdentifyInfo {
    /**
     * 必须肯定的确是只有一条的 不需要用其他字段
     */
    private String packageName;
    /**
     * Nullable in app_info; getAllIdentifyInfoByLicenceCode selects rows by this value.
     */
    private String licenceCode;
    private long createTime;
    private long cacheValidity;
    /**
     * Added to the table by MIGRATION_3_4, so rows written before that migration read back null
     * here.
     */
    private String message;

    public long getCacheValidity() {
        return cacheValidity;
    }

    public void setCacheValidity(long cacheValidity) {
        this.cacheValidity = cacheValidity;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getLicenceCode() {
        return licenceCode;
    }

    public void setLicenceCode(String licenceCode) {
        this.licenceCode = licenceCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
