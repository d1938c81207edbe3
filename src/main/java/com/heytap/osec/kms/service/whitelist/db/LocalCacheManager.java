/*
 * Keeps a local copy of a fetched app whitelist in the app_info table and decides when a refetch
 * is due. insertWhiteListApps turns a response into AppInfo rows and records the fetch time. It
 * then loads the stored rows on the io scheduler and merges them on the disk executor through
 * tryInsertAppInfos. That merge keeps the eAppKey and iv from older rows and passes app ids still
 * lacking a key to KmsDaemonService on the main thread. The fetch time lives in a
 * SharedPreferences file and in a static field shared by every instance; clear removes both, along
 * with the database, and drops the singleton. Database failures are logged and reported as null,
 * zero or a false finished signal.
 */
package com.heytap.osec.kms.service.whitelist.db;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.heytap.osec.kms.AppExecutors;
import com.heytap.osec.kms.service.KmsDaemonService;
import com.heytap.osec.kms.service.whitelist.AppWhiteListItem;
import com.heytap.osec.kms.service.whitelist.KmsGetAppWhiteListResponse;
import com.heytap.osec.kms.utils.KmsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class LocalCacheManager {
    /**
     * 28,800,000 ms is 8 hours, the minimum gap between fetches.
     */
    private static final long DEFAULT_INTERVAL = 28800000;
    private static final String KEY_LAST_TIME = "last_time";
    private static final String SF_FILE_NAME = "wl_sf";
    private static final String TAG = "LocalCacheManager";
    private static volatile LocalCacheManager sInstance;
    /**
     * A value of 0 means the time has not been loaded yet or no fetch was ever recorded.
     */
    private static long sLastTime;
    private Context mContext;
    private AppInfoDatabase mDb;

    private LocalCacheManager(Context context) {
        this.mContext = context;
        this.mDb = AppInfoDatabase.buildDatabase(this.mContext);
    }

    /**
     * Static bridges that let ErrorDispatcher and ManagerErrorHandler reach the private error
     * handlers.
     */
    public static void handleInsertWhiteListError(LocalCacheManager manager, Throwable th) {
        manager.onInsertWhiteListAppsError(th);
    }

    public static void handleUpdateAllInfoError(Throwable th) {
        onUpdateAllInfoError(th);
    }

    public static void handleInsertAllError(Throwable th) {
        onInsertAllError(th);
    }

    private void dealAppKeyOnMainThread(final KmsDaemonService kmsDaemonService, final List<String> appIds, final List<AppInfo> appInfos) {
        // The key setup is posted to the main-thread executor, so it runs after this method
        // returns.
        AppExecutors.getInstance().mainThread().execute(new Runnable() {

            @Override
            public void run() {
                kmsDaemonService.handleAppKeyInit(appIds, appInfos);
            }
        });
    }

    /**
     * Maps appId to the pair (eAppKey, iv); if two rows share an appId, the later row's pair
     * replaces the earlier one.
     */
    private static Map<String, Pair<String, String>> getIds(List<AppInfo> infos) {
        Map<String, Pair<String, String>> ids = new HashMap<>();
        for (AppInfo appInfo : infos) {
            ids.put(appInfo.appId, new Pair<>(appInfo.eAppKey, appInfo.iv));
        }
        return ids;
    }

    /**
     * Double-checked locking; only the context passed on the first call is kept, and later
     * contexts are ignored.
     */
    public static LocalCacheManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocalCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalCacheManager(context);
                }
            }
        }
        return sInstance;
    }

    private void insertAll(List<AppInfo> list) {
        try {
            // Inserts on the io scheduler and delivers the result on the main thread.
            Single<List<Long>> single = this.mDb.getDao().insert(list);
            Scheduler ioScheduler = Schedulers.io();
            Executor executor = AppExecutors.getInstance().mainThread();
            Scheduler mainScheduler = Schedulers.from(executor);
            Consumer<List<Long>> onInserted = new Consumer<List<Long>>() {
                @Override
                public void accept(List<Long> ids) throws Exception {
                }
            };
            // Returns before the rows are written; the row ids are discarded, and failures go to
            // ErrorDispatcher kind 0, which only logs.
            single.subscribeOn(ioScheduler).observeOn(mainScheduler).subscribe(onInserted, new ErrorDispatcher(0));
        } catch (Exception e) {
            KmsLog.ex(TAG, null, e);
        }
    }

    private static void onInsertAllError(Throwable th) {
        KmsLog.ex(TAG, null, new Exception(th));
    }

    private void onInsertWhiteListAppsError(Throwable th) {
        // Closes the cursor before logging the failure to load stored infos.
        this.mDb.closeCursor();
        KmsLog.ex(TAG, null, new Exception(th));
    }

    private static void onUpdateAllInfoError(Throwable th) {
        KmsLog.ex(new Exception(th));
    }

    private void saveLastFetchTime() {
        SharedPreferences.Editor edit = this.mContext.getSharedPreferences(SF_FILE_NAME, 0).edit();
        // The static field is updated as well, so checkIfNeedFetch sees the new time without
        // rereading the file.
        sLastTime = System.currentTimeMillis();
        Log.d("JTest", "saveLastFetchTime, sLastTime2:" + sLastTime);
        edit.putLong(KEY_LAST_TIME, sLastTime);
        // apply writes to disk in the background, so the stored value may land after this method
        // returns.
        edit.apply();
    }

    /**
     * Returns true only when some app ids lack a key and were handed to the service. It expects a
     * non-empty infos list, which insertWhiteListApps ensures. The first row's version stands for
     * the whole list because every fetched row is given the same version.
     */
    private boolean tryInsertAppInfos(KmsDaemonService kmsDaemonService, List<AppInfo> infos, List<AppInfo> dbInfos) {
        try {
            KmsLog.d(TAG, "fetchedInfos size: " + infos.size() + ", dbInfos size:" + dbInfos.size());
            long dbVersion = 0;
            if (dbInfos.size() > 0) {
                dbVersion = dbInfos.get(0).version;
            }
            // For example, stored version 5 and fetched version 4 returns false and leaves the
            // table untouched.
            if (infos.get(0).version < dbVersion) {
                return false;
            }
            Set<String> missingIds = new HashSet<>();
            List<AppInfo> missingInfos = new ArrayList<>();
            Set<String> idsWithoutAppKey = missingIds;
            if (dbInfos.size() == 0) {
                // An empty table means every fetched appId still needs a key.
                insertAll(infos);
                idsWithoutAppKey = getIds(infos).keySet();
            } else if (infos.get(0).version > dbVersion) {
                Map<String, Pair<String, String>> ids = getIds(dbInfos);
                Set<String> keySet = ids.keySet();
                for (AppInfo appInfo : infos) {
                    // An appId counts as missing when no stored row has it or its stored key is
                    // empty.
                    if (!keySet.contains(appInfo.appId) || TextUtils.isEmpty(ids.get(appInfo.appId).first)) {
                        missingIds.add(appInfo.appId);
                        missingInfos.add(appInfo);
                    } else {
                        appInfo.eAppKey = ids.get(appInfo.appId).first;
                        appInfo.iv = ids.get(appInfo.appId).second;
                    }
                }
                // deleteAll runs here on the disk executor, while insertAll then queues its insert
                // on the io scheduler.
                this.mDb.getDao().deleteAll();
                insertAll(infos);
                KmsLog.d(TAG, "del2Add done");
                // From here on, only the rows that still lack a key go to the service.
                infos = missingInfos;
                idsWithoutAppKey = missingIds;
            } else {
                // Equal versions write nothing; only stored rows whose key is still empty are
                // retried.
                for (AppInfo appInfo2 : dbInfos) {
                    if (TextUtils.isEmpty(appInfo2.eAppKey)) {
                        missingIds.add(appInfo2.appId);
                        missingInfos.add(appInfo2);
                    }
                }
                infos = missingInfos;
                idsWithoutAppKey = missingIds;
            }
            KmsLog.d(TAG, "idsWithoutAppKey, ids:" + idsWithoutAppKey);
            // Nothing to initialise, so the caller reports the fetch as not finished.
            if (idsWithoutAppKey.size() <= 0) {
                return false;
            }
            // The set is copied into a list because the service takes a List.
            dealAppKeyOnMainThread(kmsDaemonService, new ArrayList<>(idsWithoutAppKey), infos);
            return true;
        } catch (Exception e) {
            KmsLog.ex(TAG, null, e);
            return false;
        }
    }

    public boolean checkIfNeedFetch() {
        // The stored time is loaded lazily, on the first check after start or after clear.
        if (sLastTime == 0) {
            sLastTime = this.mContext.getSharedPreferences(SF_FILE_NAME, 0).getLong(KEY_LAST_TIME, 0);
        }
        long lastTime = sLastTime;
        if (lastTime == 0) {
            return true;
        }
        // For example, a last time of 1,000 becomes due again at 28,801,000 ms or later.
        return lastTime + DEFAULT_INTERVAL <= System.currentTimeMillis();
    }

    public boolean clear() {
        // The database is closed before its file is deleted.
        this.mDb.close();
        if (!AppInfoDatabase.deleteDb(this.mContext)) {
            return false;
        }
        boolean deleteSharedPreferences = this.mContext.deleteSharedPreferences(SF_FILE_NAME);
        if (!deleteSharedPreferences) {
            KmsLog.e(TAG, "clear,deleteSharedPreferences fail,name: wl_sf");
            return false;
        }
        // The singleton and the cached time are reset only after both deletions succeed, so the
        // next getInstance rebuilds the database.
        sInstance = null;
        sLastTime = 0;
        return true;
    }

    public AppInfo getAppInfo(String packageName, String signature) {
        try {
            // Any database error is logged and turned into null.
            return this.mDb.getDao().getAppKeyByPkgNameAndSignature(packageName, signature);
        } catch (Exception e) {
            KmsLog.ex(TAG, "getAppInfo", e);
            this.mDb.closeCursor();
            return null;
        }
    }

    public int getItemCount() {
        try {
            return this.mDb.getDao().getItemCount();
        } catch (Exception e) {
            KmsLog.ex(TAG, "getItemCount", e);
            this.mDb.closeCursor();
            return 0;
        }
    }

    public void insertWhiteListApps(KmsGetAppWhiteListResponse kmsGetAppWhiteListResponse, final KmsDaemonService kmsDaemonService) {
        final List<AppInfo> fetchedInfos = new ArrayList<>();
        // Each whitelist item becomes one row; version and listSignature come from the response
        // and are the same for every row.
        for (AppWhiteListItem appWhiteListItem : kmsGetAppWhiteListResponse.getClaim().getWhite_list()) {
            AppInfo appInfo = new AppInfo();
            appInfo.version = kmsGetAppWhiteListResponse.getClaim().getVersion();
            appInfo.listSignature = kmsGetAppWhiteListResponse.resGetAppWhiteList().getSig().toStringUtf8();
            appInfo.packageName = appWhiteListItem.getPackage_name();
            appInfo.signature = appWhiteListItem.getPackage_info().getSignature();
            appInfo.appId = appWhiteListItem.getApp_id();
            appInfo.secLevel = appWhiteListItem.getSec_level();
            fetchedInfos.add(appInfo);
        }
        // An empty list reports failure without touching the database or the fetch time.
        if (fetchedInfos.size() == 0) {
            KmsLog.e(TAG, "fetchAppWhiteList size 0");
            kmsDaemonService.onGetWhiteListFinished(false);
            return;
        }
        // The time is saved before the merge, so the next fetch waits out the full interval even
        // if the merge later fails.
        saveLastFetchTime();
        try {
            // Reads the stored infos on the io scheduler and merges them on the disk executor.
            Single<List<AppInfo>> allAppInfo = this.mDb.getDao().getAllAppInfo();
            Scheduler ioScheduler = Schedulers.io();
            Executor executor = AppExecutors.getInstance().diskIO();
            Scheduler diskScheduler = Schedulers.from(executor);
            Consumer<List<AppInfo>> onLoaded = new Consumer<List<AppInfo>>() {
                @Override
                public void accept(List<AppInfo> dbInfos) {
                    try {
                        // A false result or an exception reports failure; a true result leaves the
                        // finished signal to the key setup.
                        if (!LocalCacheManager.this.tryInsertAppInfos(kmsDaemonService, fetchedInfos, dbInfos)) {
                            kmsDaemonService.onGetWhiteListFinished(false);
                        }
                    } catch (Exception e) {
                        KmsLog.ex(TAG, null, e);
                        kmsDaemonService.onGetWhiteListFinished(false);
                    }
                }
            };
            // Load errors go to ManagerErrorHandler, which closes the cursor and logs.
            allAppInfo.subscribeOn(ioScheduler).observeOn(diskScheduler).subscribe(onLoaded, new ManagerErrorHandler(this));
        } catch (Exception e) {
            this.mDb.closeCursor();
            KmsLog.ex(TAG, null, e);
            kmsDaemonService.onGetWhiteListFinished(false);
        }
    }

    public void updateAllInfo(List<AppInfo> list) {
        try {
            // Updates on the io scheduler and reports completion on the main thread.
            Completable completable = this.mDb.getDao().update(list);
            Scheduler ioScheduler = Schedulers.io();
            Executor executor = AppExecutors.getInstance().mainThread();
            Scheduler mainScheduler = Schedulers.from(executor);
            Action onUpdated = new Action() {
                @Override
                public void run() throws Exception {
                    KmsLog.w(TAG, "update success");
                }
            };
            // Failures go to ErrorDispatcher kind 1, which logs them through onUpdateAllInfoError.
            completable.subscribeOn(ioScheduler).observeOn(mainScheduler).subscribe(onUpdated, new ErrorDispatcher(1));
        } catch (Exception e) {
            KmsLog.ex(e);
        }
    }
}
