package com.heytap.osec.kms.service.whitelist.db;

import schema.TableEntity;

/**
 * Stored in app_info. The DAO matches rows on packageName and signature together.
 */
@TableEntity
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
