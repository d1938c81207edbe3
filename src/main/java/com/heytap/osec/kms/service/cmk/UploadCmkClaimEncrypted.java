/*
 * Pairs an unencrypted upload claim with its signature string; it has no accessors.
 */
package com.heytap.osec.kms.service.cmk;

public class UploadCmkClaimEncrypted {

    private UploadCmkClaimUnencrypted claimUnencrypted;
    String sig;

    public UploadCmkClaimEncrypted() {
    }

    public UploadCmkClaimEncrypted(UploadCmkClaimUnencrypted claimUnencrypted, String sig) {
        this.claimUnencrypted = claimUnencrypted;
        this.sig = sig;
    }
}
