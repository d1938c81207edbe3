/*
 * IntentService that reacts to package events passed as intent extras: a package name, an action
 * string and a user id. onHandleIntent maps the action string to a dispatch type. On full removal
 * it deletes the DUID identify rows in place. When OAID control is supported, data-clear and
 * removal events queue an OAIDActionTask on the single-task executor, which calls back through the
 * static dispatch methods into resetOAIDDialogLimit or deleteOAIDStatus. Each handler catches its
 * own exceptions and logs a code, so a failed event never propagates.
 */
package com.heytap.openid;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.heytap.openid.database.AppIdentifyInfo;
import com.heytap.openid.database.DeveloperIdentifyInfo;
import com.heytap.openid.database.IdentifyDatabase;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusRecord;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.util.ThreadUtils;
import com.heytap.openid.util.ApiUtil;
import com.heytap.openid.util.LogUtils;
import com.oplus.multiapp.OplusMultiAppManager;

import java.util.List;

public class StdIDService extends IntentService {
	public static final String NAME = "StdIDService";

	/**
	 * Intent extra keys read by onHandleIntent; a missing user id defaults to 0.
	 */
	public static final String ACTION_NAME = "actionName";
	public static final String PACKAGE_NAME = "PackageName";
	public static final String USER_ID = "userId";

	public StdIDService() {
		super(NAME);
	}

	/**
	 * 清除后OAID管控重置
	 */
	private void handleDataClearOAIDLogic(String packageName, int userId) {
		// Action code 0 makes the task call dispatchDataClearOAIDLogic, so the dialog-limit reset
		// happens later through the executor, not in this call.
		ThreadUtils.getSingleTask().execute(new OAIDActionTask(this, packageName, userId, 0));
	}

	/**
	 * 删除DUID识别数据库
	 */
	private void handleUninstallDuidLogic(String packageName) {
		// With no app row for the package, nothing is deleted and no licence lookup happens.
		AppIdentifyInfo deleteAppIdentifyinfo = IdentifyDatabase.getInstance(getApplicationContext())
				.identifyInfoDao().getAppInfoByPackageName(packageName);
		if (deleteAppIdentifyinfo != null) {
			String licenseCode = deleteAppIdentifyinfo.getLicenceCode();
			IdentifyDatabase.getInstance(getApplicationContext()).identifyInfoDao().delete(deleteAppIdentifyinfo);
			LogUtils.d("4037");

			// An empty licence code, or "NULL" in any letter case, stops here after the app row is
			// gone, leaving developer rows untouched.
			if (TextUtils.isEmpty(licenseCode) || "NULL".equalsIgnoreCase(licenseCode)) {
				return;
			}
			LogUtils.d("4038");
			// The app row was deleted first, so any row still found here belongs to another app,
			// and the developer rows are kept while one remains.
			List<AppIdentifyInfo> licenceCodeIdentifyInfos = IdentifyDatabase.getInstance(getApplicationContext())
					.identifyInfoDao().getAllIdentifyInfoByLicenceCode(licenseCode);
			if (licenceCodeIdentifyInfos != null && licenceCodeIdentifyInfos.size() >= 1) {
				return;
			}
			LogUtils.d("4039");

			List<DeveloperIdentifyInfo> developerIdentifyInfoList = IdentifyDatabase.getInstance(getApplicationContext())
					.identifyInfoDao().getALLDeveloperInfoByLicenceCode(licenseCode);
			LogUtils.d("4040");
			// Reached only once no app row references the licence code; every developer row for
			// that code is then deleted one by one.
			if (developerIdentifyInfoList != null && developerIdentifyInfoList.size() > 0) {
				for (DeveloperIdentifyInfo deleteDeveloperInfo : developerIdentifyInfoList) {
					LogUtils.d("4041");
					IdentifyDatabase.getInstance(getApplicationContext()).identifyInfoDao()
							.delete(deleteDeveloperInfo);
				}
			}
		}
	}

	/**
	 * 应用卸载数据清除
	 */
	private void handleUninstallOAIDLogic(String packageName, int userId) {
		// Action code 1, like any non-zero code, makes the task call dispatchUninstallOAIDLogic
		// and so deleteOAIDStatus.
		ThreadUtils.getSingleTask().execute(new OAIDActionTask(this, packageName, userId, 1));
	}

	private void resetOAIDDialogLimit(String packageName, int userId) {
		try {
			OAIDStatusInfo oaidInfo = PermissionDatabase.getInstance(getApplicationContext())
					.oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
			// Writes only when a row exists for this package and user and its limit is not already
			// -1, so a repeat clear causes no update.
			if (oaidInfo != null && oaidInfo.getOaidDialogLimit() != -1) {
				oaidInfo.setOaidDialogLimit(-1);
				PermissionDatabase.getInstance(getApplicationContext()).oaidStatusInfoDao().update(oaidInfo);
				LogUtils.d(20023);
			}
		} catch (Exception e) {
			LogUtils.e(-3024);
		}
	}

	private void deleteOAIDStatus(String packageName, int userId) {
		try {
			OAIDStatusInfo oaidInfo = PermissionDatabase.getInstance(getApplicationContext())
					.oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(packageName, userId);
			// The status row is keyed by package and user, so only the removed user's row goes.
			if (oaidInfo != null) {
				PermissionDatabase.getInstance(getApplicationContext()).oaidStatusInfoDao()
						.delete(oaidInfo);
				LogUtils.d(20022);
			}
			// 分身应用的用户不删除记录表
			if (ApiUtil.isOS16_1()) {
				// The multi-app manager decides on OS versions that pass ApiUtil.isOS16_1;
				// otherwise only user id 999 is treated this way.
				if (OplusMultiAppManager.getInstance().isMultiAppUserId(userId)) {
					return;
				}
			} else {
				if (userId == 999) {
					return;
				}
			}

			// Looked up by package alone, so this record is shared across users and is removed
			// only when the event is for a user that is not a multi-app user.
			OAIDStatusRecord oaidStatusRecord = PermissionDatabase
					.getInstance(getApplicationContext()).oaidStatusRecordDao().getOAIDStatusRecordByPkg(packageName);
			if (oaidStatusRecord != null) {
				PermissionDatabase.getInstance(getApplicationContext()).oaidStatusRecordDao().delete(oaidStatusRecord);
				LogUtils.d(20026);
			}
		} catch (Exception e) {
			LogUtils.e(-3023);
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		try {
			String packageName = intent.getStringExtra(PACKAGE_NAME);
			String action = intent.getStringExtra(ACTION_NAME);
			// USER_ID is optional; without it the OAID handlers act on user 0.
			int userId = intent.getIntExtra(USER_ID, 0);

			// Both package name and action are required; the event is dropped silently without
			// them.
			if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(action)) {
				return;
			}

			LogUtils.d("4036:" + packageName + ":" + action + ":" + userId);
			int dispatchType;
			// Data cleared maps to 1, multi-app removal to 2, package removal to 0; any other
			// action gets -1, which matches no case below and does nothing.
			switch (action) {
				case Intent.ACTION_PACKAGE_DATA_CLEARED:
					dispatchType = 1;
					break;
				case "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED":
					dispatchType = 2;
					break;
				case "oplus.intent.action.PACKAGE_REMOVED":
					dispatchType = 0;
					break;
				default:
					dispatchType = -1;
					break;
			}

			switch (dispatchType) {
				case 0:
					// DUID cleanup runs whether or not OAID control is supported; multi-app
					// removal in case 2 skips it and only queues the OAID cleanup.
					handleUninstallDuidLogic(packageName);
					if (OpenIDApplication.isSupporOAIDControlled()) {
						handleUninstallOAIDLogic(packageName, userId);
					}
					break;
				case 1:
					if (OpenIDApplication.isSupporOAIDControlled()) {
						handleDataClearOAIDLogic(packageName, userId);
					}
					break;
				case 2:
					if (OpenIDApplication.isSupporOAIDControlled()) {
						handleUninstallOAIDLogic(packageName, userId);
					}
					break;
			}

		} catch (Exception e) {
			LogUtils.e(-3022);
		}
	}

	/**
	 * Called from OAIDActionTask.run to reach the private handler; the service is passed in
	 * explicitly because the task holds it as a field.
	 */
	public static void dispatchDataClearOAIDLogic(StdIDService service, String packageName, int userId) {
		service.resetOAIDDialogLimit(packageName, userId);
	}

	public static void dispatchUninstallOAIDLogic(StdIDService service, String packageName, int userId) {
		service.deleteOAIDStatus(packageName, userId);
	}
}
