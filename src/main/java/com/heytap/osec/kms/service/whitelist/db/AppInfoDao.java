/*
 * Data access contract for app_info rows: single-row calls run synchronously, while the list
 * insert, list update and full read return RxJava types that do their work on subscription.
 */
package com.heytap.osec.kms.service.whitelist.db;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public interface AppInfoDao {

    void delete(AppInfo appInfo);

    void delete(List<AppInfo> appInfoList);

    void deleteAll();

    void insert(AppInfo appInfo);

    void update(AppInfo appInfo);

    Single<List<Long>> insert(List<AppInfo> appInfoList);

    Completable update(List<AppInfo> appInfoList);

    Single<List<AppInfo>> getAllAppInfo();

    AppInfo getAppInfoByPackageName(String packageName, String signature);

    AppInfo getAppKeyByPkgNameAndSignature(String packageName, String signature);

    int getItemCount();
}
