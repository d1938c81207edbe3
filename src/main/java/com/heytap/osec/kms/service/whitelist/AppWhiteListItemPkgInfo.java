package com.heytap.osec.kms.service.whitelist;

/**
 * The package_info object of a whitelist entry, parsed from JSON by field name. signature is the
 * package's signature digest in the form AppUtils.getSignFormPackage gives.
 */
public class AppWhiteListItemPkgInfo {

    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
