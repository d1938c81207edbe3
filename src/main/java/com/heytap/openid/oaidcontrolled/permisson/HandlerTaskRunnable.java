/*
 * Packages one deferred OAIDPermissionHandlerImpl update as a Runnable. It carries the package,
 * user, value, bundle and latch to the handler's static method. `kind` 0 selects the ECM-type
 * update and every other kind selects the risk-status update. The latch is handed over unchanged,
 * so any counting down happens in the called method, never here.
 */
package com.heytap.openid.oaidcontrolled.permisson;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

public final class HandlerTaskRunnable implements Runnable {
    public final Bundle bundle;
    public final OAIDPermissionHandlerImpl handler;
    public final CountDownLatch latch;
    public final int kind;
    public final String packageName;
    public final int userId;
    public final int value;

    public HandlerTaskRunnable(OAIDPermissionHandlerImpl handler, String packageName, int userId, int value, Bundle bundle, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.packageName = packageName;
        this.userId = userId;
        this.value = value;
        this.bundle = bundle;
        this.latch = latch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                OAIDPermissionHandlerImpl.runUpdateOAIDEcmType(handler, packageName, userId, value, bundle, latch);
                return;
            default:
                OAIDPermissionHandlerImpl.runUpdateOAIDRiskStatus(handler, packageName, userId, value, bundle, latch);
                return;
        }
    }
}
