/*
 * Receives package-removal, multi-app package-removal and data-cleared broadcasts and keeps only
 * those that name a package. Each kept broadcast is passed to StdIDService by starting it with the
 * package name, the original action and a user id derived from the broadcast's uid.
 */
package com.heytap.openid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.text.TextUtils;

import com.heytap.openid.StdIDService;
import com.heytap.openid.oaidcontrolled.util.SystemUtils;
import com.heytap.openid.util.LogUtils;

public class StdIDReceiver extends BroadcastReceiver {
    public static final String MULTI_APP_PACKAGE_REMOVED_RECEIVE = "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED";
    public static final String PACKAGE_REMOVED_RECEIVE = "oplus.intent.action.PACKAGE_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("4023");
        if (intent == null || intent.getData() == null) {
            return;
        }
        // For a package: URI, the scheme-specific part is the bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        LogUtils.d("4024" + packageName);
        BaseBundle extras = intent.getExtras();
        String action = intent.getAction();
        boolean ignore = true;
        switch (action) {
            case PACKAGE_REMOVED_RECEIVE:
                // A removal that is part of an update carries EXTRA_REPLACING true and is dropped,
                // so upgrading an app never reaches the service.
                boolean replacing = extras.getBoolean(Intent.EXTRA_REPLACING);
                if (!TextUtils.isEmpty(packageName) && !replacing) {
                    ignore = false;
                }
                break;
            // These two actions are forwarded for any non-empty package name, and replacing is not
            // checked.
            case MULTI_APP_PACKAGE_REMOVED_RECEIVE:
            case Intent.ACTION_PACKAGE_DATA_CLEARED:
                if (!TextUtils.isEmpty(packageName)) {
                    ignore = false;
                }
                break;
        }
        if (!ignore) {
            Intent serviceIntent = new Intent(context, StdIDService.class);
            serviceIntent.putExtra(StdIDService.PACKAGE_NAME, packageName);
            serviceIntent.putExtra(StdIDService.ACTION_NAME, intent.getAction());
            // EXTRA_UID falls back to 0 when the broadcast has none.
            serviceIntent.putExtra(StdIDService.USER_ID, SystemUtils.getUserIdByUid(intent.getIntExtra(Intent.EXTRA_UID, 0)));
            context.startService(serviceIntent);
            return;
        }
    }
}
