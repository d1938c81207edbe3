/*
 * Mutable record for one app, holding an encrypted key, an int version and a signature. The
 * three-argument constructor or the setters fill it, and the getters read it back. Getters and
 * setters pass the array references themselves, so changing an array after handing it over also
 * changes this object.
 */
package com.heytap.osec.kms.service.appkey;

//一个app的信息
public class AppKeyPerApp {
    byte[] appKey1Encrypted;
    int version;
    byte[] signature;

    public AppKeyPerApp() {
    }

    public AppKeyPerApp(byte[] appKey1Encrypted, int version, byte[] signature) {
        this.appKey1Encrypted = appKey1Encrypted;
        this.version = version;
        this.signature = signature;
    }

    public byte[] getAppKey1Encrypted() {
        return appKey1Encrypted;
    }

    public byte[] getSignature() {
        return signature;
    }

    public int getVersion() {
        return version;
    }

    public void setAppKey1Encrypted(byte[] appKey1Encrypted) {
        this.appKey1Encrypted = appKey1Encrypted;
    }


    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setVersion(int version) {
        this.version = version;
    }



}
