package com.heytap.osec.kms.service.whitelist.db;

/**
 * Forwards errors from loading the stored infos to the owning LocalCacheManager.
 */
public final class ManagerErrorHandler implements io.reactivex.functions.Consumer<Throwable> {
    public final LocalCacheManager manager;

    public ManagerErrorHandler(LocalCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void accept(Throwable th) {
        LocalCacheManager.handleInsertWhiteListError(this.manager, th);
    }
}
