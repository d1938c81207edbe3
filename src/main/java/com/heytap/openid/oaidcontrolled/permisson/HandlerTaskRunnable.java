package com.heytap.openid.oaidcontrolled.permisson;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

/**
 * Carries one package and user request to one of two handler updates. The latch is passed on
 * unchanged to the called update.
 */
public final class HandlerTaskRunnable implements Runnable {
    public final Bundle bundle;
    public final OAIDPermissionHandlerImpl handler;
    public final CountDownLatch latch;
    public final int kind;
    public final String packageName;
    public final int uid;
    public final int userId;

    public HandlerTaskRunnable(OAIDPermissionHandlerImpl handler, String packageName, int uid, int userId, Bundle bundle, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.packageName = packageName;
        this.uid = uid;
        this.userId = userId;
        this.bundle = bundle;
        this.latch = latch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Bundle bundle = this.bundle;
        CountDownLatch latch = this.latch;
        OAIDPermissionHandlerImpl handler = this.handler;
        int uid = this.uid;
        int userId = this.userId;
        String packageName = this.packageName;
        // Kind 0 updates the ECM type. Every other value, not only 1, updates the risk status.
        switch (kind) {
            case 0:
                OAIDPermissionHandlerImpl.runUpdateAOIDEcmType(handler, packageName, uid, userId, bundle, latch);
                return;
            default:
                OAIDPermissionHandlerImpl.runUpdateAOIDRiskStatus(handler, packageName, uid, userId, bundle, latch);
                return;
        }
    }
}
