/*
 * Wraps one encrypted claim byte array; the constructor keeps the array reference it is given and
 * the getter returns that same reference.
 */
package com.heytap.osec.kms.service.trash;

public class KmsGetDeviceListResponseEncrypted {
    private byte[] claimEncrypted;

    public KmsGetDeviceListResponseEncrypted(byte[] claimEncrypted) {
        this.claimEncrypted = claimEncrypted;
    }

    public byte[] getClaimEncrypted() {
        return claimEncrypted;
    }
}
