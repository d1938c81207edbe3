/*
 * Shared, eagerly built instance that answers the GUID and APID whitelist checks by forwarding
 * each one to FrameworkApiUtils. No list is kept here, so each answer comes from the framework at
 * call time.
 */
package com.heytap.openid.manager;

import android.content.Context;

import com.heytap.openid.util.FrameworkApiUtils;

/**
 * 白名单管理
 */
public class WhiteListManager {
    private static WhiteListManager instance = new WhiteListManager();

    private WhiteListManager() {
    }

    public static WhiteListManager getInstance() {
        return instance;
    }

    /**
     * 检查GUID白名单
     * @param context context
     * @return 是否在白名单中
     */
    public boolean checkGUIDWhiteList(Context context) {
        return FrameworkApiUtils.checkGetGUID(context);
    }
    /**
     * 检查APID白名单
     * @param context context
     * @return 是否在白名单中
     */
    public boolean checkAPIDWhiteList(Context context) {
        return FrameworkApiUtils.checkGetAPID(context);
    }
}
