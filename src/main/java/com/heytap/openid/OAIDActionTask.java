/*
 * Runnable that hands a package name, user id and action code to StdIDService's static dispatch
 * methods, so the OAID database cleanup can be queued on an executor.
 */
package com.heytap.openid;

public final class OAIDActionTask implements Runnable {
    public final int action;
    public final StdIDService service;
    public final String packageName;
    public final int userId;

    public OAIDActionTask(StdIDService service, String packageName, int userId, int action) {
        this.action = action;
        this.service = service;
        this.packageName = packageName;
        this.userId = userId;
    }


    @Override
    public final void run() {
        // Only 0 selects the data-clear reset; StdIDService passes 1 for removal, and any other
        // value also takes the default branch.
        switch (action) {
            case 0:
                StdIDService.dispatchDataClearOAIDLogic(service, packageName, userId);
                break;
            default:
                StdIDService.dispatchUninstallOAIDLogic(service, packageName, userId);
                break;
        }
    }
}
