/*
 * Wraps a call to one of three static helpers as a Runnable, so it can be posted to a thread or
 * executor and run later. The `kind` value picks the helper, and `target`, `arg` and `value` are
 * passed to it in that order.
 */
package com.heytap.openid.oaidcontrolled.permisson;

import com.heytap.openid.util.DcsHelper;

import java.util.Map;

public final class DispatchRunnable implements Runnable {
    public final Object arg;
    public final int kind;
    public final Object target;
    public final int value;

    public DispatchRunnable(Object target, Object arg, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 casts `arg` to Map and kind 1 casts it to String, both with an
        // OAIDPermissionHandlerImpl target. Any other kind treats `target` as a DcsHelper, so a
        // wrong pairing fails with ClassCastException only when run() executes.
        switch (this.kind) {
            case 0:
                OAIDPermissionHandlerImpl.runUpdateOAIDStatus((OAIDPermissionHandlerImpl) this.target, (Map) this.arg, this.value);
                return;
            case 1:
                OAIDPermissionHandlerImpl.runUpdateHasAcquiredOAID((OAIDPermissionHandlerImpl) this.target, (String) this.arg, this.value);
                return;
            default:
                DcsHelper.runTrackDialog((DcsHelper) this.target, (String) this.arg, this.value);
                return;
        }
    }
}
