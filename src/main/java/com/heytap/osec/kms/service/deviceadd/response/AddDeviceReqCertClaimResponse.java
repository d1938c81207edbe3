/*
 * Holds the certificates the KMS returns after issuing them for an add-device request: four Base64
 * strings, one each for account identification, account key agreement, device-account
 * identification and device-account key agreement, plus a certificate chain array. It is a mutable
 * bean that callers fill through the setters and read back through the getters, with no validation
 * and no required order of calls.
 */
package com.heytap.osec.kms.service.deviceadd.response;

/**
 * KMS获取签发返回证书
 */
public class AddDeviceReqCertClaimResponse {


    /**
     * BASE64 用于账号认证的证书
     */
    private String certForAccountIdentification;

    /**
     * BASE64 用于账号密钥协商的证书
     */
    private String certForAccountEncryption;

    /**
     * BASE64 用于设备账户认证的证书
     */
    private String certForDeviceAccountIdentification;

    /**
     * BASE64 用于设备账户密钥协商的证书
     */
    private String certForDeviceAccountEncryption;


    /**
     * 证书链
     */
    private String[] certChain=new String[2];

    /**
     * Returns the stored array itself, so changes a caller makes to its elements are seen by every
     * later reader; until setCertChain is called it is the preallocated two-slot array whose
     * entries are null.
     */
    public String[] getCertChain() {
        return certChain;
    }

    public String getCertForAccountEncryption() {
        return certForAccountEncryption;
    }

    public String getCertForAccountIdentification() {
        return certForAccountIdentification;
    }

    public String getCertForDeviceAccountEncryption() {
        return certForDeviceAccountEncryption;
    }

    public String getCertForDeviceAccountIdentification() {
        return certForDeviceAccountIdentification;
    }

    /**
     * Keeps the given array reference as it is, so the caller and this object share the same
     * array.
     */
    public void setCertChain(String[] certChain) {
        this.certChain = certChain;
    }

    public void setCertForAccountEncryption(String certForAccountEncryption) {
        this.certForAccountEncryption = certForAccountEncryption;
    }

    public void setCertForAccountIdentification(String certForAccountIdentification) {
        this.certForAccountIdentification = certForAccountIdentification;
    }

    public void setCertForDeviceAccountEncryption(String certForDeviceAccountEncryption) {
        this.certForDeviceAccountEncryption = certForDeviceAccountEncryption;
    }

    public void setCertForDeviceAccountIdentification(String certForDeviceAccountIdentification) {
        this.certForDeviceAccountIdentification = certForDeviceAccountIdentification;
    }


}
