package com.heytap.osec.kms.service.whitelist.db;

import async.DeferredResult;
import async.DeferredTask;

import java.util.List;

public interface AppInfoDao {

    void delete(AppInfo appInfo);

    void delete(List<AppInfo> appInfoList);

    void deleteAll();

    void insert(AppInfo appInfo);

    void update(AppInfo appInfo);

    /**
     * The list forms do no work until the returned task or result runs.
     */
    DeferredResult insert(List<AppInfo> appInfoList);

    DeferredTask update(List<AppInfo> appInfoList);

    DeferredResult getAllAppInfo();

    /**
     * Returns null when no row matches. getAppKeyByPkgNameAndSignature runs the same query.
     */
    AppInfo getAppInfoByPackageName(String packageName, String signature);

    AppInfo getAppKeyByPkgNameAndSignature(String packageName, String signature);

    int getItemCount();
}
