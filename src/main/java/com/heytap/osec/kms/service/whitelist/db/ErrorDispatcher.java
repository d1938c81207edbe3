package com.heytap.osec.kms.service.whitelist.db;

/**
 * Forwards RxJava errors to LocalCacheManager: kind 0 for insertAll, any other kind for updateAllInfo.
 */
public final class ErrorDispatcher implements io.reactivex.functions.Consumer<Throwable> {
    public final int kind;

    public ErrorDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final void accept(Throwable obj) {
        // insertAll passes 0 and updateAllInfo passes 1. Every nonzero kind is treated as an
        // update error.
        int i = this.kind;
        Throwable th = (Throwable) obj;
        if (i == 0) {
            LocalCacheManager.handleInsertAllError(th);
        } else {
            LocalCacheManager.handleUpdateAllInfoError(th);
        }
    }
}
