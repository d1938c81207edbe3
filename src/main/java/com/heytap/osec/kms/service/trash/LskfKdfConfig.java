/*
 * Bean of three strings (account id, prf, salt) and two long values, c and dklen; every write to
 * either long goes through getUint32.
 */
package com.heytap.osec.kms.service.trash;

public class LskfKdfConfig {

    private String accountId;
    private String prf;
    private String salt;
    private long cUint32;
    private long dklenUint32;

    public LskfKdfConfig() {
    }

    public LskfKdfConfig(String accountId, String prf, String salt, long cUint32, long dklenUint32) {
        this.accountId = accountId;
        this.prf = prf;
        this.salt = salt;
        // A zero argument is skipped, which leaves the field at its default of 0, so the outcome
        // is the same as assigning it directly.
        if (cUint32 != 0) this.cUint32 = getUint32(cUint32);
        if (dklenUint32 != 0) this.dklenUint32 = getUint32(dklenUint32);
    }

    public String getAccountId() {
        return accountId;
    }

    public long getDklenUint32() {
        return dklenUint32;
    }

    public String getPrf() {
        return prf;
    }

    public String getSalt() {
        return salt;
    }

    public long getcUint32() {
        return cUint32;
    }

    /**
     * Returns value as given, with no clamp to 32 bits; e.g. 4294967296 stays 4294967296.
     */
    private long getUint32(long value) {
        return value;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setDklenUint32(long dklenUint32) {
        this.dklenUint32 = getUint32(dklenUint32);
    }

    public void setPrf(String prf) {
        this.prf = prf;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setcUint32(long cUint32) {
        this.cUint32 = getUint32(cUint32);
    }
}
