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
        String packageName = intent.getData().getSchemeSpecificPart();
        StringBuilder sb = new StringBuilder();
        sb.append("4024");
        sb.append(packageName);
        LogUtils.d(sb.toString());
        BaseBundle extras = intent.getExtras();
        String action = intent.getAction();
        boolean ignore = true;
        switch (action) {
            case PACKAGE_REMOVED_RECEIVE:
                boolean booleanExtra = extras.getBoolean("android.intent.extra.REPLACING");
                if (!TextUtils.isEmpty(packageName) && !booleanExtra) {
                    ignore = false;
                }
                break;
            case MULTI_APP_PACKAGE_REMOVED_RECEIVE:
            case "android.intent.action.PACKAGE_DATA_CLEARED":
                if (!TextUtils.isEmpty(packageName)) {
                    ignore = false;
                }
                break;
        }
        if (!ignore) {
            Intent intent2 = new Intent(context, StdIDService.class);
            intent2.putExtra("PackageName", packageName);
            intent2.putExtra("actionName", intent.getAction());
            intent2.putExtra("userId", SystemUtils.getUserIdByUid(intent.getIntExtra("android.intent.extra.UID", 0)));
            context.startService(intent2);
            return;
        }
    }
}
