/*
 * Performs a one-time migration that seeds the OAID permission database. triggerUpgrade checks
 * feature support and a stored "has upgraded" flag, then queues runUpgrade on the shared
 * single-thread executor. runUpgrade reads the "openid_toggle" secure setting and builds an
 * OAIDStatusInfo row for every installed package under the current user, plus one for each
 * multi-app clone. It inserts all rows in one batch and then records that the upgrade was done.
 * The toggle decides the user status given to non-system apps, while system apps always get 1.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.heytap.openid.OpenIDApplication;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.util.ApiUtil;
import com.heytap.openid.util.LogUtils;
import com.heytap.openid.util.SharedPreferencesUtils;
import com.oplus.multiapp.OplusMultiAppManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OSVersionUpgradeUtils {
    private static final String ADVERTISE_ID_SWITCH = "openid_toggle";
    private static final String ANDROID_SHARED_USER_ID = "android.uid.system";
    /**
     * Value returned by getToggleValue when the setting was never written. It is distinct from 0
     * and 1 so an unset toggle can be told apart from an explicit one.
     */
    private static final int DEFAULT_ADVERTISE_ID_SWITCH = -100;
    private static final int TOGGLE_FALSE = 0;
    private static final int TOGGLE_TRUE = 1;

    /**
     * An unset toggle and a toggle of 1 both build rows with toggleOff false, and 0 builds them
     * with toggleOff true. Any other value (for example 2) builds no rows, but the flag is still
     * written so the upgrade is not retried. If anything throws first, the flag is not written,
     * and the next trigger runs the upgrade again.
     */
    private static void runUpgrade(Context context) {
        List<OAIDStatusInfo> multiNoSystemUidOAIDStatusInfo;
        try {
            LogUtils.i(20018);
            int toggleValue = getToggleValue(context);
            LogUtils.d("toggleValue: " + toggleValue);
            if (toggleValue == DEFAULT_ADVERTISE_ID_SWITCH) {
                List<OAIDStatusInfo> noSystemUidOAIDStatusInfo = getNoSystemUidOAIDStatusInfo(getAllPackageName(context), false);
                // Clone rows are appended to the current-user list. The same package can appear
                // twice, under different user ids, for example 0 and 999.
                noSystemUidOAIDStatusInfo.addAll(getMultiNoSystemUidOAIDStatusInfo(context, false));
                multiNoSystemUidOAIDStatusInfo = noSystemUidOAIDStatusInfo;
            } else if (toggleValue == TOGGLE_FALSE) {
                List<OAIDStatusInfo> noSystemUidOAIDStatusInfo = getNoSystemUidOAIDStatusInfo(getAllPackageName(context), true);
                noSystemUidOAIDStatusInfo.addAll(getMultiNoSystemUidOAIDStatusInfo(context, true));
                multiNoSystemUidOAIDStatusInfo = noSystemUidOAIDStatusInfo;
            } else if (toggleValue == TOGGLE_TRUE) {
                List<OAIDStatusInfo> noSystemUidOAIDStatusInfo = getNoSystemUidOAIDStatusInfo(getAllPackageName(context), false);
                noSystemUidOAIDStatusInfo.addAll(getMultiNoSystemUidOAIDStatusInfo(context, false));
                multiNoSystemUidOAIDStatusInfo = noSystemUidOAIDStatusInfo;
            } else {
                multiNoSystemUidOAIDStatusInfo = null;
            }
            if (multiNoSystemUidOAIDStatusInfo != null && multiNoSystemUidOAIDStatusInfo.size() > 0) {
                PermissionDatabase.getInstance(context).oaidStatusInfoDao().insertList(multiNoSystemUidOAIDStatusInfo);
            }
            // Written only after the insert succeeded or was skipped for an empty list.
            SharedPreferencesUtils.getInstance().writeHasUpgraded(context);
            LogUtils.i(20019);
        } catch (Exception e) {
            LogUtils.e(-3008, e);
        }
    }

    private static boolean checkPkgNoSystemUID(PackageInfo packageInfo) {
        // True when sharedUserId is null or empty, or is any id other than "android.uid.system".
        return TextUtils.isEmpty(packageInfo.sharedUserId) || !packageInfo.sharedUserId.equals(ANDROID_SHARED_USER_ID);
    }

    private static List<PackageInfo> getAllPackageName(Context context) {
        // Flags 0 return basic PackageInfo. updateOaidStatusInfoList only reads applicationInfo
        // from it.
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Returns an empty list when the current user id is not 0, or when there are no clones.
     * Failures never propagate.
     */
    private static List<OAIDStatusInfo> getMultiNoSystemUidOAIDStatusInfo(Context context, boolean toggleOff) {
        ArrayList<OAIDStatusInfo> arrayList = new ArrayList<>();
        if (SystemUtils.isGuestUser()) {
            return arrayList;
        }
        try {
            List<String> multiAppList = OplusMultiAppManager.getInstance().getMultiAppList(0);
            if (multiAppList == null || multiAppList.size() == 0) {
                return arrayList;
            }
            // On OS 16.1 each clone uid gives its own user id, so uid 99910234 becomes user 999. A
            // missing package skips only that uid, and any other exception skips only that
            // package.
            if (ApiUtil.isOS16_1()) {
                for (String packageName : multiAppList) {
                    try {
                        List<Integer> multiAppUids = OplusMultiAppManager.getInstance().getMultiAppUids(packageName);
                        if (multiAppUids != null && !multiAppUids.isEmpty()) {
                            for (Integer uid : multiAppUids) {
                                try {
                                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                                    int userId = SystemUtils.getUserIdByUid(uid);
                                    updateOaidStatusInfoList(arrayList, packageInfo, toggleOff, userId);
                                    LogUtils.d("Added multi-app: " + packageName + ", userId: " + userId + ", uid: " + uid);
                                } catch (PackageManager.NameNotFoundException e) {
                                    LogUtils.e(-3005);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e(-3006, e);
                    }
                }
            } else {
                Iterator<String> it = multiAppList.iterator();
                while (it.hasNext()) {
                    try {
                        // multi-app clones live in user 999 before OS 16.1
                        updateOaidStatusInfoList(arrayList, context.getPackageManager().getPackageInfo(it.next(), 0), toggleOff, 999);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e(-3005);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(-3006, e);
        }
        return arrayList;
    }

    private static List<OAIDStatusInfo> getNoSystemUidOAIDStatusInfo(List<PackageInfo> list, boolean toggleOff) {
        ArrayList<OAIDStatusInfo> arrayList = new ArrayList<>();
        // Every installed package is recorded under the caller process's user, computed once for
        // the whole list.
        int currentUserId = SystemUtils.getCurrentUserId();
        Iterator<PackageInfo> it = list.iterator();
        while (it.hasNext()) {
            updateOaidStatusInfoList(arrayList, it.next(), toggleOff, currentUserId);
        }
        return arrayList;
    }

    /**
     * Only the user status varies. The cloud status, dialog limit, risk status and ECM status
     * start at -1, and "has acquired" starts at 0.
     */
    private static OAIDStatusInfo getOAIDStatusInfo(String packageName, int userId, int oaidStatusByUser) {
        OAIDStatusInfo statusInfo = new OAIDStatusInfo();
        statusInfo.setPackageName(packageName);
        statusInfo.setUserId(userId);
        statusInfo.setOaidStatusByUser(oaidStatusByUser);
        statusInfo.setOaidStatusByCloud(-1);
        statusInfo.setOaidDialogLimit(-1);
        statusInfo.setHasAcquiredOaid(0);
        statusInfo.setOaidRiskStatus(-1);
        statusInfo.setOaidStatusECM(-1);
        LogUtils.d("insert\uff1a" + statusInfo.toJsonString());
        return statusInfo;
    }

    private static int getToggleValue(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), ADVERTISE_ID_SWITCH, DEFAULT_ADVERTISE_ID_SWITCH);
    }

    private static boolean hasUpgraded(Context context) {
        return SharedPreferencesUtils.getInstance().getHasUpgraded(context);
    }

    /**
     * When the feature is unsupported this only logs. When the flag is already set it returns at
     * once.
     */
    public static void triggerUpgrade(Context context) {
        if (!OpenIDApplication.isSupporOAIDControlled()) {
            LogUtils.i(20028);
        } else {
            if (hasUpgraded(context)) {
                return;
            }
            // The task shares a single-thread executor, so it runs after any work already queued
            // there. If that executor's queue of 2048 is full, the task is silently discarded.
            ThreadUtils.getSingleTask().execute(() -> runUpgrade(context));
        }
    }

    private static void updateOaidStatusInfoList(List<OAIDStatusInfo> list, PackageInfo packageInfo, boolean toggleOff, int userId) {
        // non-system apps follow the toggle, system apps are always enabled
        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            // With toggle 0, toggleOff is true, so a non-system app gets status 0. With toggle 1
            // or unset it gets 1.
            if (toggleOff) {
                list.add(getOAIDStatusInfo(packageInfo.applicationInfo.packageName, userId, 0));
                return;
            } else {
                list.add(getOAIDStatusInfo(packageInfo.applicationInfo.packageName, userId, 1));
                return;
            }
        }
        list.add(getOAIDStatusInfo(packageInfo.applicationInfo.packageName, userId, 1));
    }
}
