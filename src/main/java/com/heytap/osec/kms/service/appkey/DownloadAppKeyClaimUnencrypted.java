/*
 * Declares seven package-private fields and no methods, so only code in the same package can set
 * or read them.
 */
package com.heytap.osec.kms.service.appkey;

public class DownloadAppKeyClaimUnencrypted {
    byte[] nonceDevice;
    String deviceStatus;
    String ssoid;
    String deviceId;
    String appid;
    String appPakage;
    String clienIp;

}
