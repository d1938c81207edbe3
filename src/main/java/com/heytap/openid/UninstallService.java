/*
 * Cleans stored identity records after an app is removed from the device. The service takes a
 * package name extra, looks up that app's record and deletes it. If the app carried a licence code
 * that no remaining app record shares, it then deletes every developer record tied to that code.
 * IntentService runs the work on its worker thread one intent at a time, and each database step
 * goes back through IdentifyDatabase.getInstance with the application context.
 */
package com.heytap.openid;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.heytap.openid.database.AppIdentifyInfo;
import com.heytap.openid.database.DeveloperIdentifyInfo;
import com.heytap.openid.database.IdentifyDatabase;
import com.heytap.openid.util.LogUtils;

import java.util.List;

/**
 * Removes the stored identify info of an uninstalled app.
 */

public class UninstallService extends IntentService {
    public static final String NAME = "UninstallService";
    /**
     * Extra key under which UninstallReceiver puts the removed package's name.
     */
    public static final String PACKAGE_NAME = "PackageName";

    public UninstallService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String packageName = intent.getStringExtra(PACKAGE_NAME);
            LogUtils.d("onHandleIntent PackageName:" + packageName);
            //get uninstalled app info by package name.
            AppIdentifyInfo appIdentifyInfo = IdentifyDatabase.getInstance(
                    getApplicationContext()).identifyInfoDao().getAppInfoByPackageName(packageName);
            // When the package has no record, the database is left untouched.
            if (appIdentifyInfo != null) {
                // The licence code is read before the delete so it is still available for the
                // follow-up lookup.
                String licenceCode = appIdentifyInfo.getLicenceCode();
                //first ,delete current app info.
                IdentifyDatabase.getInstance(getApplicationContext()).identifyInfoDao().delete(
                        appIdentifyInfo);
                LogUtils.d("AppIdentifyInfo DELETE");
                // A blank code or the literal text NULL in any case means there is no shared
                // licence, so developer records are kept.
                if (!TextUtils.isEmpty(licenceCode) &&
                        !"NULL".equalsIgnoreCase(licenceCode)) {
                    LogUtils.d("Get ALL App List by licenceCode");
                    List<AppIdentifyInfo> appIdentifyInfoList =
                            IdentifyDatabase.getInstance(getApplicationContext()).
                                    identifyInfoDao().getAllIdentifyInfoByLicenceCode(licenceCode);
                    // This app's row is already deleted, so an empty result means no other app
                    // still uses the licence; if even one other app remains, the developer records
                    // are kept.
                    if (appIdentifyInfoList == null || appIdentifyInfoList.size() < 1) {
                        LogUtils.d("No other App use this licenceCode");
                        //query all developer info by licenceCode and delete.
                        List<DeveloperIdentifyInfo> developerIdentifyInfoList =
                                IdentifyDatabase.getInstance(getApplicationContext()).
                                        identifyInfoDao().getALLDeveloperInfoByLicenceCode(
                                        licenceCode);
                        LogUtils.d("Get All by licenceCode");
                        if (developerIdentifyInfoList != null &&
                                developerIdentifyInfoList.size() > 0) {
                            for (DeveloperIdentifyInfo developerIdentifyInfo :
                                    developerIdentifyInfoList) {
                                LogUtils.d("DELETE DeveloperIdentifyInfo");
                                IdentifyDatabase.getInstance(getApplicationContext()).
                                        identifyInfoDao().delete(developerIdentifyInfo);
                            }
                        }
                    }
                }
            }
        }
    }
}
