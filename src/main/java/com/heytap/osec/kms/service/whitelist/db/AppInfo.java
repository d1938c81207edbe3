/*
 * Room row for table app_info; packageName and signature together form the key, so one package
 * with two signatures gives two rows.
 */
package com.heytap.osec.kms.service.whitelist.db;

import androidx.room.Entity;

@Entity(tableName = "app_info", primaryKeys = {"packageName", "signature"})
public class AppInfo {

    public String packageName;

    public String signature;
    public String appId;
    public int secLevel;
    public long version;

    public String listSignature;
    public String iv;
    public String eAppKey;
}
