/*
 * Plain container for account, device, status and encrypted CMK3 fields; it has no accessors.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.service.trash.Cmk3Encrypted;

public class UploadCmkClaimUnencrypted {

    private String accountId;
    private String deviceId;
    private String deviceStatus;
    private Cmk3Encrypted cmk3Encrypted;
}
