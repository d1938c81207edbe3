/*
 * Base for HTTP RPC requests: each instance gets a random 32-character uppercase hex ID,
 * subclasses supply the action, and getUrl() reads the kms.server.url system property, falling
 * back to a default URL.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import com.heytap.osec.kms.utils.KmsLog;

import java.util.UUID;

public abstract class KmsHttpRpcRequest {
    private static final String TAG = KmsHttpRpcRequest.class.getSimpleName();
    private final String mUuid = generateUUID();

    public String getUrl(String action) {
        return action;
    }

    public String getUrl() {
        return System.getProperty("kms.server.url", "https://kms.example/omkms");
    }

    private static String generateUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    public abstract String getAction();

    public String getUuid() {
        KmsLog.e(TAG, getAction() + ", requestID: " + mUuid);
        return mUuid;
    }
}
