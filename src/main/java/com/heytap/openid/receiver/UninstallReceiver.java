/*
 * Listens for package-removal broadcasts and hands each real uninstall to UninstallService,
 * passing the package name as an extra so the database cleanup runs in that service.
 */
package com.heytap.openid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.heytap.openid.UninstallService;
import com.heytap.openid.util.LogUtils;

/**
 * 处理广播事件(接收设备是否应用移除的广播)
 * BroadcastReceiver.
 */
public class UninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("onReceive Package Remove:");
        // Broadcasts flagged EXTRA_REPLACING are updates rather than removals, so the app's
        // records are kept.
        if (intent != null && intent.getData() != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // The data URI's scheme-specific part is the package, e.g. package:com.example.app
            // yields com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            LogUtils.d("onReceive Package Remove --- packageName:" + packageName);
            if (!TextUtils.isEmpty(packageName)) {
                Intent uninstallIntent = new Intent(context, UninstallService.class);
                uninstallIntent.putExtra(UninstallService.PACKAGE_NAME, packageName);
                context.startService(uninstallIntent);
            }
        }
    }
}
