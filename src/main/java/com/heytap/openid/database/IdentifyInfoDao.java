/*
 * Data access contract for both tables: insert, delete and update per entity, plus lookups by
 * licence code, by licence code with user id, or by package name. IdentifyDatabase.identifyInfoDao
 * returns its IdentifyInfoDao_Impl instance.
 */
package com.heytap.openid.database;

import java.util.List;

/**
 * 数据库交互组件
 */
public interface IdentifyInfoDao {

    void insert(AppIdentifyInfo identifyInfo);

    void insert(DeveloperIdentifyInfo info);

    void delete(AppIdentifyInfo identifyInfo);

    void delete(DeveloperIdentifyInfo info);

    void update(AppIdentifyInfo identifyInfo);

    void update(DeveloperIdentifyInfo info);

    /**
     * Returns one matching row or null when none matches.
     */
    DeveloperIdentifyInfo getDeveloperInfoByLicenceCode(String licenceCode, int userId);

    List<AppIdentifyInfo> getAllIdentifyInfoByLicenceCode(String licenceCode);

    AppIdentifyInfo getAppInfoByPackageName(String packageName);

    List<DeveloperIdentifyInfo> getALLDeveloperInfoByLicenceCode(String licenceCode);
}
