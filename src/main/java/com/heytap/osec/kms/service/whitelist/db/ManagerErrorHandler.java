package com.heytap.osec.kms.service.whitelist.db;

/**
 * Forwards errors from loading the stored infos to the owning LocalCacheManager.
 */
public final class ManagerErrorHandler implements v1.b_2 {
    /**
     * Held as Object and cast on every error, so anything but a LocalCacheManager throws
     * ClassCastException.
     */
    public final Object manager;

    public ManagerErrorHandler(Object obj) {
        this.manager = obj;
    }

    @Override
    public void accept(Object obj) {
        LocalCacheManager.handleInsertWhiteListError((LocalCacheManager) this.manager, (Throwable) obj);
    }
}
