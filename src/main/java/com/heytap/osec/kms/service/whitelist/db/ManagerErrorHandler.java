package com.heytap.osec.kms.service.whitelist.db;

/**
 * Forwards errors from loading the stored infos to the owning LocalCacheManager.
 */
public final class ManagerErrorHandler implements io.reactivex.functions.Consumer<Throwable> {
    /**
     * Held as Object and cast on every error, so anything but a LocalCacheManager throws
     * ClassCastException.
     */
    public final Object manager;

    public ManagerErrorHandler(Object obj) {
        this.manager = obj;
    }

    @Override
    public void accept(Throwable obj) {
        LocalCacheManager.handleInsertWhiteListError((LocalCacheManager) this.manager, (Throwable) obj);
    }
}
