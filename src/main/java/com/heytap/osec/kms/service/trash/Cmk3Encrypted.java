/*
 * Plain bean holding a version number and a Base64 string of encrypted data; the constructor and
 * the version setter both pass the version through getUint32.
 */
package com.heytap.osec.kms.service.trash;

public class Cmk3Encrypted {
    private long versionUint32;
    private String b64Cmk3Encrypted;

    public Cmk3Encrypted() {
    }

    public Cmk3Encrypted(long versionUint32, String b64Cmk3Encrypted) {
        this.versionUint32 = getUint32(versionUint32);
        this.b64Cmk3Encrypted = b64Cmk3Encrypted;
    }

    public String getB64Cmk3Encrypted() {
        return b64Cmk3Encrypted;
    }

    public long getVersionUint32() {
        return versionUint32;
    }

    /**
     * Returns its argument unchanged, so a long outside the unsigned 32-bit range is stored as
     * given, e.g. 5000000000 stays 5000000000.
     */
    private long getUint32(long value) {
        return value;
    }

    public void setB64Cmk3Encrypted(String b64Cmk3Encrypted) {
        this.b64Cmk3Encrypted = b64Cmk3Encrypted;
    }

    public void setVersionUint32(long versionUint32) {
        this.versionUint32 = getUint32(versionUint32);
    }
}
