/*
 * Decides and stores whether each app, per user id, may read the OAID, keeping one status row per
 * package and user with user, cloud, risk, ECM, dialog-limit and has-acquired fields, where -1
 * marks a field that was never set. checkWhetherGrantOAIDPermission makes the grant decision; the
 * getters, the status exports and the push and update paths all apply it to rows read from
 * PermissionDatabase. Most row writes are queued on ThreadUtils.getSingleTask():
 * updateOAIDEcmType, updateOAIDRiskStatus and pushOAIDStatus then wait up to two seconds on a
 * CountDownLatch, while updateHasAcquiredOAID and updateOAIDStatus return at once, and
 * updateOAIDDialogLimit writes on the caller's thread. A user-status change on a row that already
 * has a cloud status is also saved as an OAIDStatusRecord, which getAllOAIDStatusRecord returns
 * once and then deletes.
 */
package com.heytap.openid.oaidcontrolled.permisson;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonParseException;

import com.google.gson.reflect.TypeToken;
import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusRecord;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.util.JsonUtils;
import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.oaidcontrolled.util.ThreadUtils;
import com.heytap.openid.util.ApiUtil;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class OAIDPermissionHandlerImpl implements OAIDPermissionHandler {
    /**
     * Bundle key pushOAIDStatus needs before it touches any row; its boolean lets a pushed cloud
     * value overwrite a cloud status that is already set.
     */
    private static final String KEY_IS_UPDATE = "isUpdate";
    /**
     * Key of the per-package result-code map that pushOAIDStatus returns, with the codes 200,
     * -101, -102 or -103 chosen in writeCloudOaidStatusStrategy.
     */
    public static final String KEY_RESULT_MAP = "resultMap";
    /**
     * Provider result code: 1000 from the queued ECM and risk writes, 1001 when the caller's wait
     * runs out.
     */
    private static final String PROVIDER_CALL_CODE = "code";
    private static final String PROVIDER_CALL_RESULT = "result";

    /**
     * Milliseconds each waiting method blocks on its latch before it gives up and answers with
     * what it has so far.
     */
    private static final int timeout = 2000;
    private final Context mContext;

    /**
     * Builds a row from the given values without storing it; callers pass -1 for unknown fields
     * and decide themselves whether to insert it at once or collect it for a batch insert,
     * although the log always says insert.
     */
    private OAIDStatusInfo getOAIDStatusInfo(String packageName, int userId, int oaidStatusByUser, int oaidStatusByCloud, int oaidDialogLimit, int hasAcquiredOaid, int oaidRiskStatus, int oaidStatusECM) {
        OAIDStatusInfo oAIDStatusInfo = new OAIDStatusInfo();
        oAIDStatusInfo.setPackageName(packageName);
        oAIDStatusInfo.setUserId(userId);
        oAIDStatusInfo.setOaidStatusByUser(oaidStatusByUser);
        oAIDStatusInfo.setOaidStatusByCloud(oaidStatusByCloud);
        oAIDStatusInfo.setOaidDialogLimit(oaidDialogLimit);
        oAIDStatusInfo.setHasAcquiredOaid(hasAcquiredOaid);
        oAIDStatusInfo.setOaidRiskStatus(oaidRiskStatus);
        oAIDStatusInfo.setOaidStatusECM(oaidStatusECM);
        LogUtils.d("insert：" + oAIDStatusInfo.toJsonString());
        return oAIDStatusInfo;
    }

    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public int getOAIDPermission(String packageName, int userId) {
        // A package with no row for this user comes back as null and is therefore reported as
        // granted (0).
        return getOAIDPermission(PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId));
    }

    /**
     * Maps the decision to provider codes: 0 for granted or for no row at all, -1 for denied, so a
     * missing row is treated like a row whose fields are all unset.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public int getOAIDPermission(OAIDStatusInfo oAIDStatusInfo) {
        if (oAIDStatusInfo != null) {
            if (checkWhetherGrantOAIDPermission(oAIDStatusInfo)) {
                LogUtils.d(oAIDStatusInfo.getPackageName() + ":10001");
                return 0;
            }
            LogUtils.d(oAIDStatusInfo.getPackageName() + ":10002");
            return -1;
        }
        LogUtils.d(10000);
        return 0;
    }

    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public OAIDStatusInfo getOAIDStatusInfo(String packageName, int userId) {
        return PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
    }

    public OAIDPermissionHandlerImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Collects grant maps for each stored user id that ApiUtil.isMultiApp accepts, keyed by user
     * id, and skips users whose map is empty. An exception stops the scan and returns the users
     * gathered so far, e.g. if the second of three users fails, only the first is in the result.
     */
    private Map<Integer, Map<String, Integer>> getAllMultiAppOAIDStatus() {
        Map<Integer, Map<String, Integer>> statusByUser = new HashMap<>();
        try {
            List<Integer> allDistinctUserIds = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getAllDistinctUserIds();
            if (allDistinctUserIds != null) {
                for (Integer userId : allDistinctUserIds) {
                    if (ApiUtil.isMultiApp(userId)) {
                        Map<String, Integer> allOAIDStatusInfoByUserId = getAllOAIDStatusInfoByUserId(userId);
                        if (allOAIDStatusInfoByUserId.size() > 0) {
                            statusByUser.put(userId, allOAIDStatusInfoByUserId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(-3015, e);
        }
        return statusByUser;
    }

    /**
     * Package to raw risk status for one user, without any grant logic, so -1 in the map means the
     * risk status was never set.
     */
    private Map<String, Integer> getAllOAIDRiskStatusInfoByUserId(int userId) {
        HashMap hashMap = new HashMap();
        List<OAIDStatusInfo> allOAIDStatusInfoByUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getAllOAIDStatusInfoByUserId(userId);
        if (allOAIDStatusInfoByUserId != null) {
            for (OAIDStatusInfo oAIDStatusInfo : allOAIDStatusInfoByUserId) {
                hashMap.put(oAIDStatusInfo.getPackageName(), Integer.valueOf(oAIDStatusInfo.getOaidRiskStatus()));
            }
        }
        return hashMap;
    }

    /**
     * Sets the ECM flag unless the user has already decided. A missing row is created with
     * hasAcquiredOaid 1, the ECM value and -1 everywhere else; an existing row whose
     * oaidStatusByUser is still -1 gets the new ECM value; a row with a user decision is left as
     * it is, yet code 1000 is still reported.
     */
    private void doUpdateOAIDEcmType(String packageName, int userId, int ecmType, Bundle bundle, CountDownLatch countDownLatch) {
        OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
        if (oaidStatusInfoByPkgAndUserId == null) {
            oaidStatusInfoByPkgAndUserId = getOAIDStatusInfo(packageName, userId, -1, -1, -1, 1, -1, ecmType);
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().insert(oaidStatusInfoByPkgAndUserId);
        } else if (oaidStatusInfoByPkgAndUserId.getOaidStatusByUser() == -1) {
            oaidStatusInfoByPkgAndUserId.setOaidStatusECM(ecmType);
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().update(oaidStatusInfoByPkgAndUserId);
        }
        LogUtils.d("updateAOIDEcmType：" + oaidStatusInfoByPkgAndUserId.toJsonString());
        bundle.putInt(PROVIDER_CALL_CODE, 1000);
        // Counted down last, after the row write and the code, so updateOAIDEcmType reports
        // success only once the row is stored.
        countDownLatch.countDown();
    }

    /**
     * Unlike the ECM write, this overwrites the risk status whatever the user decided; since
     * checkWhetherGrantOAIDPermission tests risk first, riskStatus 1 denies even a row with
     * oaidStatusByUser 1.
     */
    private void doUpdateOAIDRiskStatus(String packageName, int userId, int riskStatus, Bundle bundle, CountDownLatch countDownLatch) {
        OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
        // A new row is marked as already acquired (hasAcquiredOaid 1), so later cloud pushes for
        // this package are answered with -102 by writeCloudOaidStatusStrategy.
        if (oaidStatusInfoByPkgAndUserId == null) {
            LogUtils.d("updateAOIDRiskStatus：" + oaidStatusInfoByPkgAndUserId);
            OAIDStatusInfo oAIDStatusInfo = getOAIDStatusInfo(packageName, userId, -1, -1, -1, 1, riskStatus, -1);
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().insert(oAIDStatusInfo);
            bundle.putInt(PROVIDER_CALL_CODE, 1000);
        } else {
            oaidStatusInfoByPkgAndUserId.setOaidRiskStatus(riskStatus);
            LogUtils.d("updateAOIDRiskStatus：" + oaidStatusInfoByPkgAndUserId.toJsonString());
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().update(oaidStatusInfoByPkgAndUserId);
            bundle.putInt(PROVIDER_CALL_CODE, 1000);
        }
        countDownLatch.countDown();
    }

    // Entry points invoked by the background task runnables.
    public static void runUpdateOAIDRiskStatus(OAIDPermissionHandlerImpl oAIDPermissionHandlerImpl, String packageName, int userId, int riskStatus, Bundle bundle, CountDownLatch countDownLatch) {
        oAIDPermissionHandlerImpl.doUpdateOAIDRiskStatus(packageName, userId, riskStatus, bundle, countDownLatch);
    }

    public static void runUpdateHasAcquiredOAID(OAIDPermissionHandlerImpl oAIDPermissionHandlerImpl, String packageName, int userId) {
        oAIDPermissionHandlerImpl.doUpdateHasAcquiredOAID(packageName, userId);
    }

    public static void runUpdateOAIDEcmType(OAIDPermissionHandlerImpl oAIDPermissionHandlerImpl, String packageName, int userId, int ecmType, Bundle bundle, CountDownLatch countDownLatch) {
        oAIDPermissionHandlerImpl.doUpdateOAIDEcmType(packageName, userId, ecmType, bundle, countDownLatch);
    }

    /**
     * The map is raw; doUpdateOAIDStatus casts its keys to String and its values to Integer entry
     * by entry.
     */
    public static void runUpdateOAIDStatus(OAIDPermissionHandlerImpl oAIDPermissionHandlerImpl, Map map, int userId) {
        oAIDPermissionHandlerImpl.doUpdateOAIDStatus(map, userId);
    }

    /**
     * Marks the package as having read the OAID: a missing row is inserted as acquired, a stored 0
     * becomes 1, and any other value is left alone. Once this is set, cloud pushes for the package
     * end with -102 instead of being applied.
     */
    private void doUpdateHasAcquiredOAID(String packageName, int userId) {
        OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
        if (oaidStatusInfoByPkgAndUserId == null) {
            OAIDStatusInfo oAIDStatusInfo = getOAIDStatusInfo(packageName, userId, -1, -1, -1, 1, -1, -1);
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().insert(oAIDStatusInfo);
        } else if (oaidStatusInfoByPkgAndUserId.getHasAcquiredOaid() == 0) {
            oaidStatusInfoByPkgAndUserId.setHasAcquiredOaid(1);
            LogUtils.d("update：" + oaidStatusInfoByPkgAndUserId.toJsonString());
            PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().update(oaidStatusInfoByPkgAndUserId);
        }
    }

    /**
     * Saves the grant results in the record table, where getAllOAIDStatusRecord later reads and
     * deletes them.
     */
    private void notificationMarketChangeOAIDStatus(List<OAIDStatusRecord> list) {
        PermissionDatabase.getInstance(this.mContext).oaidStatusRecordDao().insertList(list);
        LogUtils.d("20016 : " + JsonUtils.toJson(list));
    }

    /**
     * Applies one cloud-pushed value to an existing row and writes the outcome into map; the first
     * matching check wins. A user decision gives -101, an app that has already acquired the OAID
     * gives -102, a cloud status already set without isUpdate gives -103, otherwise 200. Only a
     * 200 with a changed cloud value adds the row to list for the caller's batch update. Example:
     * user -1, acquired 0, cloud 0, push 1: isUpdate false gives -103 and no change; isUpdate true
     * gives 200 and the row joins list with cloud 1.
     */
    private void writeCloudOaidStatusStrategy(OAIDStatusInfo oAIDStatusInfo, String packageName, int cloudStatus, boolean isUpdate, Map<String, Integer> map, List<OAIDStatusInfo> list) {
        if (oAIDStatusInfo.getOaidStatusByUser() != -1) {
            map.put(packageName, -101);
            LogUtils.i(20013);
            return;
        }
        if (oAIDStatusInfo.getHasAcquiredOaid() != 0) {
            map.put(packageName, -102);
            LogUtils.i(20014);
        } else if (oAIDStatusInfo.getOaidStatusByCloud() != -1 && !isUpdate) {
            map.put(packageName, -103);
            LogUtils.i(20015);
        } else {
            map.put(packageName, 200);
            if (oAIDStatusInfo.getOaidStatusByCloud() != cloudStatus) {
                oAIDStatusInfo.setOaidStatusByCloud(cloudStatus);
                LogUtils.d("update：" + oAIDStatusInfo.toJsonString());
                list.add(oAIDStatusInfo);
            }
        }
    }

    /**
     * Grant rule in priority order: risk 1 or ECM 1 denies first, then the user status (1 grants,
     * 0 denies), then the cloud status (1 grants, 0 denies); any other combination, such as all
     * fields -1, grants. Each denial also sends a DcsHelper failure event with its own reason
     * string. Example: risk 0, ECM 0, user -1, cloud 0 passes the user check and is denied with
     * -4002.
     */
    public boolean checkWhetherGrantOAIDPermission(OAIDStatusInfo oAIDStatusInfo) {
        int oaidRiskStatus = oAIDStatusInfo.getOaidRiskStatus();
        int oaidStatusECM = oAIDStatusInfo.getOaidStatusECM();
        int oaidStatusByUser = oAIDStatusInfo.getOaidStatusByUser();
        int oaidStatusByCloud = oAIDStatusInfo.getOaidStatusByCloud();
        if (oaidRiskStatus == 1 || oaidStatusECM == 1) {
            DcsHelper.trackGetIDFailStatic(oAIDStatusInfo.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "4015", 0);
            return false;
        }
        if (oaidStatusByUser == 1) {
            return true;
        }
        if (oaidStatusByUser == 0) {
            DcsHelper.trackGetIDFailStatic(oAIDStatusInfo.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "-4001", 0);
            return false;
        }
        if (oaidStatusByCloud == 1) {
            return true;
        }
        if (oaidStatusByCloud == 0) {
            DcsHelper.trackGetIDFailStatic(oAIDStatusInfo.getPackageName(), IdentifyConstants.Type.Type_OUID_NUMBER, System.currentTimeMillis(), "-4002", 0);
            return false;
        }
        // Reached when neither the user nor the cloud set 0 or 1, e.g. a row created only by
        // doUpdateHasAcquiredOAID.
        return true;
    }

    /**
     * Builds the status export for the current user: oaidStatusMap holds package to grant (1 or
     * 0), oaidRiskStatusMap holds package to raw risk status, and oaidStatusMapMultiApp holds the
     * grant maps of multi-app users. A key whose map is empty is left out, so readers must treat a
     * missing key as no rows.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public Bundle getAllOAIDStatus() {
        Map<String, Integer> allOAIDStatusInfoByUserId;
        Bundle bundle = new Bundle();
        int currentUserId = SystemUtils.getCurrentUserId();
        try {
            allOAIDStatusInfoByUserId = getAllOAIDStatusInfoByUserId(currentUserId);
            Map<String, Integer> allOAIDRiskStatusInfoByUserId = getAllOAIDRiskStatusInfoByUserId(currentUserId);
            if (allOAIDStatusInfoByUserId.size() > 0) {
                bundle.putString("oaidStatusMap", JsonUtils.toJson(allOAIDStatusInfoByUserId));
            }
            // Guest users get no multi-app data.
            if (!SystemUtils.isGuestUser()) {
                // When ApiUtil.isOS16_1() holds, every stored multi-app user id is scanned and the
                // JSON is nested by user id; otherwise only user id 999 is read and the JSON is a
                // flat package map under the same key, so readers must handle both shapes.
                if (ApiUtil.isOS16_1()) {
                    Map<Integer, Map<String, Integer>> allMultiAppOAIDStatus = getAllMultiAppOAIDStatus();
                    if (allMultiAppOAIDStatus.size() > 0) {
                        bundle.putString("oaidStatusMapMultiApp", JsonUtils.toJson(allMultiAppOAIDStatus));
                    }
                } else {
                    Map<String, Integer> multiAppOAIDStatus = getAllOAIDStatusInfoByUserId(999);
                    if (multiAppOAIDStatus.size() > 0) {
                        bundle.putString("oaidStatusMapMultiApp", JsonUtils.toJson(multiAppOAIDStatus));
                    }
                }
            }
            if (allOAIDRiskStatusInfoByUserId.size() > 0) {
                bundle.putString("oaidRiskStatusMap", JsonUtils.toJson(allOAIDRiskStatusInfoByUserId));
            }
        } catch (Exception e) {
            LogUtils.e(-3015, e);
        }
        return bundle;
    }

    /**
     * Hands out the pending user-change records once: package to grant result (1 or 0) goes into
     * oaidStatusMap and the table is cleared. With several records for one package, the later one
     * in the list wins the map entry.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public Bundle getAllOAIDStatusRecord() {
        Bundle bundle = new Bundle();
        // Read and delete in one transaction, so a record stored in between is not deleted unreported.
        PermissionDatabase database = PermissionDatabase.getInstance(this.mContext);
        database.beginTransaction();
        try {
            List<OAIDStatusRecord> allOaidStatusRecord = database.oaidStatusRecordDao().getAllOaidStatusRecord();
            // An empty table returns an empty bundle; the transaction then ends without being
            // marked successful, which changes nothing since nothing was written.
            if (allOaidStatusRecord == null || allOaidStatusRecord.size() == 0) {
                return bundle;
            }
            HashMap hashMap = new HashMap();
            for (OAIDStatusRecord oAIDStatusRecord : allOaidStatusRecord) {
                hashMap.put(oAIDStatusRecord.getPkgName(), Integer.valueOf(oAIDStatusRecord.getOaidStatus()));
            }
            bundle.putString("oaidStatusMap", JsonUtils.toJson(hashMap));
            // The delete follows the JSON put and the commit follows the delete, so if either
            // throws the delete is rolled back and the records stay for the next call.
            database.oaidStatusRecordDao().deleteAll();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return bundle;
    }

    /**
     * Derives the button type from the cloud status alone: cloud 0 gives 1, cloud 1 gives 0, and a
     * missing row or any other cloud value gives -1. The user, risk and ECM fields play no part.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public int getStrengthenButtonType(OAIDStatusInfo oAIDStatusInfo) {
        if (oAIDStatusInfo != null) {
            int oaidStatusByCloud = oAIDStatusInfo.getOaidStatusByCloud();
            if (oaidStatusByCloud == 0) {
                return 1;
            }
            if (oaidStatusByCloud == 1) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Applies cloud-pushed statuses for the current user. The input oaidStatusMap is JSON of
     * package to cloud value; the reply carries KEY_RESULT_MAP (package to result code) and
     * oaidStatusMap (package to grant 1 or 0 after the push). Missing or invalid JSON returns
     * null, and an interrupted wait returns an empty bundle.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public Bundle pushOAIDStatus(final Bundle bundle) {
        // Read on the caller thread, so the worker writes rows for the user who was current at
        // call time.
        int currentUserId = SystemUtils.getCurrentUserId();
        final Bundle result = new Bundle();
        // Concurrent maps: after a timeout the worker may still write them while they are serialized.
        final Map<String, Integer> resultMap = new ConcurrentHashMap<>();
        final Map<String, Integer> grantMap = new ConcurrentHashMap<>();
        final String statusMapJson = bundle.getString("oaidStatusMap");
        if (statusMapJson == null || !JsonUtils.isJSONString(statusMapJson)) {
            return null;
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Parsing and all database work run on the task executor, not on the caller thread.
        ThreadUtils.getSingleTask().execute(() -> {
            try {
                Map map = (Map) JsonUtils.fromJson(statusMapJson, new TypeToken<HashMap<String, Integer>>() {
                }.getType());
                // Without the isUpdate key nothing is written and both returned maps are empty.
                if (map != null && map.size() != 0 && bundle.containsKey(KEY_IS_UPDATE)) {
                    boolean isUpdate = bundle.getBoolean(KEY_IS_UPDATE);
                    List<OAIDStatusInfo> changedInfos = new ArrayList<>();
                    List<OAIDStatusInfo> newInfos = new ArrayList<>();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        String packageName = (String) entry.getKey();
                        int value = ((Integer) entry.getValue()).intValue();
                        LogUtils.d("pushOAIDStatus：" + packageName + " : " + value);
                        // One lookup per package; rows are collected and written in two batches
                        // after the loop, so an exception mid-loop writes no rows while the maps
                        // keep the entries already added.
                        OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, currentUserId);
                        if (oaidStatusInfoByPkgAndUserId != null) {
                            writeCloudOaidStatusStrategy(oaidStatusInfoByPkgAndUserId, packageName, value, isUpdate, resultMap, changedInfos);
                        } else {
                            // An unknown package gets a row with only the cloud value set and
                            // hasAcquiredOaid 0, and is accepted with 200 in every case.
                            OAIDStatusInfo oAIDStatusInfo = getOAIDStatusInfo(packageName, currentUserId, -1, value, -1, 0, -1, -1);
                            resultMap.put(packageName, 200);
                            newInfos.add(oAIDStatusInfo);
                            oaidStatusInfoByPkgAndUserId = oAIDStatusInfo;
                        }
                        // Evaluated on the in-memory row, which already holds the new cloud value
                        // when the strategy accepted it, so the grant reflects the push before the
                        // database write. Example: a new row with value 0 has user -1 and cloud 0,
                        // giving grant 0 and a -4002 event.
                        boolean granted = checkWhetherGrantOAIDPermission(oaidStatusInfoByPkgAndUserId);
                        LogUtils.d("permissionStatus:" + packageName + ":" + (granted ? "GRANT_PERMISSION" : "DENY_PERMISSION"));
                        grantMap.put(packageName, Integer.valueOf(granted ? 1 : 0));
                    }
                    if (changedInfos.size() > 0) {
                        PermissionDatabase.getInstance(mContext).oaidStatusInfoDao().updateList(changedInfos);
                    }
                    if (newInfos.size() > 0) {
                        PermissionDatabase.getInstance(mContext).oaidStatusInfoDao().insertList(newInfos);
                    }
                }
            } catch (JsonParseException e) {
                LogUtils.e(-2000, e);
            } catch (Exception e) {
                LogUtils.e(-2001, e);
            }
            countDownLatch.countDown();
        });
        try {
            // A timeout does not stop the worker: the maps are serialized as they stand, possibly
            // with only some packages, and rows may still be written afterwards.
            if (!countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                LogUtils.e(-3011);
            }
            result.putString(KEY_RESULT_MAP, JsonUtils.toJson(resultMap));
            result.putString("oaidStatusMap", JsonUtils.toJson(grantMap));
        } catch (InterruptedException e) {
            LogUtils.e(-3012, e);
        } catch (Exception e) {
            LogUtils.e(-3013, e);
        }
        return result;
    }

    /**
     * Queues the ECM write and waits up to timeout; on success the text is added beside the code
     * 1000 the task put in the shared bundle.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public Bundle updateOAIDEcmType(String packageName, int userId, int ecmType) {
        LogUtils.d("updateAOIDEcmType：");
        Bundle bundle = new Bundle();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // The same runnable type serves updateOAIDRiskStatus, differing only in this last argument
        // (0 here, 1 there).
        ThreadUtils.getSingleTask().execute(new HandlerTaskRunnable(this, packageName, userId, ecmType, bundle, countDownLatch, 0));
        try {
            // Code 1000 comes from the background task. On timeout a new bundle carries 1001, since
            // the task may still write to the first one afterwards.
            if (countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                bundle.putString(PROVIDER_CALL_RESULT, "set status successful");
            } else {
                LogUtils.e("updateAOIDEcmType timeout");
                bundle = new Bundle();
                bundle.putInt(PROVIDER_CALL_CODE, 1001);
                bundle.putString(PROVIDER_CALL_RESULT, "set status timeout");
            }
        } catch (InterruptedException e) {
            LogUtils.e(-3012, e);
        } catch (Exception e) {
            LogUtils.e(-3013, e);
        }
        return bundle;
    }

    /**
     * Queues the risk write and waits up to timeout; an interrupted wait returns the shared
     * bundle, which may still lack a code.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public Bundle updateOAIDRiskStatus(String packageName, int userId, int riskStatus) {
        LogUtils.d("updateAOIDRiskStatus：");
        Bundle bundle = new Bundle();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ThreadUtils.getSingleTask().execute(new HandlerTaskRunnable(this, packageName, userId, riskStatus, bundle, countDownLatch, 1));
        try {
            // Same contract as updateOAIDEcmType: 1000 from the task, 1001 on timeout.
            if (countDownLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                bundle.putString(PROVIDER_CALL_RESULT, "set status successful");
            } else {
                LogUtils.e("updateAOIDRiskStatus timeout");
                bundle = new Bundle();
                bundle.putInt(PROVIDER_CALL_CODE, 1001);
                bundle.putString(PROVIDER_CALL_RESULT, "set status timeout");
            }
        } catch (InterruptedException e) {
            LogUtils.e(-3012, e);
        } catch (Exception e) {
            LogUtils.e(-3013, e);
        }
        return bundle;
    }

    /**
     * Returns before the row is written, so a read right after this call may still see
     * hasAcquiredOaid 0.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public void updateHasAcquiredOAID(String packageName, int userId) {
        ThreadUtils.getSingleTask().execute(new DispatchRunnable(this, packageName, userId, 1));
    }

    /**
     * Runs on the caller thread. Only an existing row with a different limit is updated; any
     * failure, including a missing row, is logged as -3010 and nothing is written.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public void updateOAIDDialogLimit(String packageName, int userId, int dialogLimit) {
        try {
            OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
            if (oaidStatusInfoByPkgAndUserId.getOaidDialogLimit() != dialogLimit) {
                oaidStatusInfoByPkgAndUserId.setOaidDialogLimit(dialogLimit);
                LogUtils.d("update：" + oaidStatusInfoByPkgAndUserId.toJsonString());
                PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().update(oaidStatusInfoByPkgAndUserId);
            }
        } catch (Exception e) {
            LogUtils.e(-3010, e);
        }
    }

    /**
     * Returns at once; map holds package to user decision for userId and is applied by
     * doUpdateOAIDStatus.
     */
    @Override // com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandler
    public void updateOAIDStatus(Map<String, Integer> map, int userId) {
        ThreadUtils.getSingleTask().execute(new DispatchRunnable(this, map, userId, 0));
    }

    /**
     * Package to grant result (1 granted, 0 denied) for one user, taken from
     * checkWhetherGrantOAIDPermission rather than from any single stored field; each denied row
     * also sends a DcsHelper failure event as a side effect.
     */
    private Map<String, Integer> getAllOAIDStatusInfoByUserId(int userId) {
        HashMap hashMap = new HashMap();
        List<OAIDStatusInfo> allOAIDStatusInfoByUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getAllOAIDStatusInfoByUserId(userId);
        if (allOAIDStatusInfoByUserId != null) {
            for (OAIDStatusInfo oAIDStatusInfo : allOAIDStatusInfoByUserId) {
                hashMap.put(oAIDStatusInfo.getPackageName(), Integer.valueOf(checkWhetherGrantOAIDPermission(oAIDStatusInfo) ? 1 : 0));
            }
        }
        return hashMap;
    }

    /**
     * Applies user decisions for userId. An entry whose value equals the stored user status is
     * skipped, so repeating a decision writes and records nothing.
     */
    private void doUpdateOAIDStatus(Map map, int userId) {
        try {
            LogUtils.d(Thread.currentThread().getName() + "start updateOAIDStatus");
            if (map == null || map.size() == 0) {
                return;
            }
            List<OAIDStatusInfo> newInfos = new ArrayList<>();
            List<OAIDStatusInfo> changedInfos = new ArrayList<>();
            List<OAIDStatusRecord> changeRecords = new ArrayList<>();
            // A non-String key or non-Integer value throws ClassCastException, which the generic
            // catch logs as -2001, and the rows collected so far are not written.
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                int value = ((Integer) entry.getValue()).intValue();
                OAIDStatusInfo oaidStatusInfoByPkgAndUserId = PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(key, userId);
                if (oaidStatusInfoByPkgAndUserId != null) {
                    if (oaidStatusInfoByPkgAndUserId.getOaidStatusByUser() != value) {
                        oaidStatusInfoByPkgAndUserId.setOaidStatusByUser(value);
                        // A user grant clears the ECM block, since checkWhetherGrantOAIDPermission
                        // would otherwise deny before reading the user status; the risk flag is
                        // cleared only when ApiUtil.isRiskRemoveOAID() allows it. Example: risk 1,
                        // ECM 1, user -1 receiving 1: ECM becomes 0, but if risk may not be
                        // removed the row stays denied.
                        if (value == 1 && oaidStatusInfoByPkgAndUserId.getOaidStatusECM() == 1) {
                            oaidStatusInfoByPkgAndUserId.setOaidStatusECM(0);
                        }
                        if (value == 1 && oaidStatusInfoByPkgAndUserId.getOaidRiskStatus() == 1 && ApiUtil.isRiskRemoveOAID()) {
                            oaidStatusInfoByPkgAndUserId.setOaidRiskStatus(0);
                        }
                        LogUtils.d("update：" + oaidStatusInfoByPkgAndUserId.toJsonString());
                        changedInfos.add(oaidStatusInfoByPkgAndUserId);
                        // A record is kept only for rows that already have a cloud status, and it
                        // stores the full grant result, not the raw user value, e.g. user 1 with
                        // risk still 1 records 0.
                        if (oaidStatusInfoByPkgAndUserId.getOaidStatusByCloud() != -1) {
                            boolean granted = checkWhetherGrantOAIDPermission(oaidStatusInfoByPkgAndUserId);
                            changeRecords.add(new OAIDStatusRecord(key, granted ? 1 : 0));
                            LogUtils.d("permissionStatus：" + key + " : " + (granted ? "GRANT_PERMISSION" : "DENY_PERMISSION"));
                        }
                    }
                } else {
                    // A new row gets only the user status, with cloud -1, so it produces no
                    // record.
                    newInfos.add(getOAIDStatusInfo(key, userId, value, -1, -1, 0, -1, -1));
                }
            }
            // Records are stored only for users that ApiUtil.isMultiApp rejects, and they are
            // inserted before the batch row writes.
            if (changeRecords.size() > 0 && !ApiUtil.isMultiApp(userId)) {
                notificationMarketChangeOAIDStatus(changeRecords);
            }
            if (changedInfos.size() > 0) {
                PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().updateList(changedInfos);
            }
            if (newInfos.size() > 0) {
                PermissionDatabase.getInstance(this.mContext).oaidStatusInfoDao().insertList(newInfos);
            }
            LogUtils.d(Thread.currentThread().getName() + "end updateOAIDStatus");
        } catch (JsonParseException e) {
            LogUtils.e(-2000);
        } catch (Exception e) {
            LogUtils.e(-2001, e);
        }
    }
}
