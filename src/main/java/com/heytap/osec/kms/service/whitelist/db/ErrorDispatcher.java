package com.heytap.osec.kms.service.whitelist.db;

/**
 * Forwards RxJava errors to LocalCacheManager: kind 0 for insertAll, any other kind for updateAllInfo.
 */
public final class ErrorDispatcher implements io.reactivex.functions.Consumer<Throwable> {
    public final int kind;

    public ErrorDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Throwable th) {
        // insertAll passes 0 and updateAllInfo passes 1. Every nonzero kind is treated as an
        // update error.
        if (kind == 0) {
            LocalCacheManager.handleInsertAllError(th);
        } else {
            LocalCacheManager.handleUpdateAllInfoError(th);
        }
    }
}
