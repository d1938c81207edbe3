/*
 * Bound service that hands out a new IdentifyBinder for each bind carrying the OpenID action and
 * refuses any other intent by returning null.
 */
package com.heytap.openid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.openid.util.LogUtils;

public class IdentifyService extends Service {
    private static final String OpenID_Service_Action = "action.com.heytap.openid.OPEN_ID_SERVICE";

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        try {
            // A null intent throws from getAction, and the catch turns that into a refused bind.
            if (OpenID_Service_Action.equals(intent.getAction())) {
                LogUtils.d("4034");
                return new IdentifyBinder(this);
            }
            return null;
        } catch (RuntimeException e) {
            LogUtils.e(3152);
            return null;
        }
    }
}
