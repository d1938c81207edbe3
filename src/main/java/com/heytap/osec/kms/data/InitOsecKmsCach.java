/*
 * Gathers in one mutable object the account inputs, the nonces, the key and CSR strings, the
 * certificate strings, the server certificate chain, the CMK bytes, and the LSKF values with their
 * KDF configuration. Callers fill it step by step through setters and read values back through
 * getters. checkParaAddDeviceReqCertClaim reports whether every input it needs is present. Only
 * getEccCertCi does real work, parsing an X.509 certificate from text on demand. No method is
 * synchronized, and getters return the stored references themselves.
 */
package com.heytap.osec.kms.data;

import com.heytap.osec.kms.OsecKeyStore;
import com.heytap.osec.kms.utils.KmsLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import omkmsservice.OmkmsService;

public class InitOsecKmsCach {
   /**
    * Reset to null by clearCache; otherwise it changes only through its setter.
    */
   private List<X509Certificate> certChainGetServerCert;

   private  String clientIp;

   private  byte[] cmk;

   private  String deviceId;

   private  X509Certificate eccCertCe;

   /**
    * Certificate strings are stored and returned as given. Only the Ci string is ever parsed,
    * inside getEccCertCi.
    */
   private String eccCertCeString;
   private String eccCertAeString;
   private String eccCertAiString;
   private String eccCertCiString;
   private String eccCertDaiString;
   private String eccCertDaeString;

   private X509Certificate eccCertCi;

   private  String lskf;
   private  byte[] lskfByte1;
   private   String lskf2Base64;
   private   String nonceDeviceDownloadCmk;

   private   String nonceDeviceReqCert;

   private   String nonceServer;

   private   String nonceDeviceGetLskfConfig;

   private   String nonceServerGetLskfConfig;

   private  String smsCode;

   private  String token;

   private  String ssoid;
   /**
    * Key material is kept as plain strings; nothing in this class parses or validates it.
    */
   private  String pemPrivateKeyDae;
   private  String pemPublicKeyDae;
   private  String pemPrivateKeyDai;
   private  String pemPublicKeyDai;
   /**
    * The CSRs have setters but no getters; inside this class they are read only by
    * checkParaAddDeviceReqCertClaim.
    */
   private  String csrDai;
   private  String csrDae;
   private  String appPackage;
   /**
    * Each instance creates its own OsecKeyStore in the initializer below. There is no setter, so
    * the same key store object lasts as long as this cache.
    */
   private OsecKeyStore osecKeyStore;
   private OmkmsService.LSKF_KDF_Config lskfKdfConfig;

    {
        // These four fields start as the text "null", not as null references, so they already pass
        // non-null checks. For example, smsCode counts as present in
        // checkParaAddDeviceReqCertClaim on a fresh instance, until clearCache sets it to a real
        // null.
        this.smsCode = "null";
        this.clientIp = "null";
        this.appPackage = "null";
        this.lskf = "null";
        this.osecKeyStore = new OsecKeyStore();
    }

    /**
     * Returns true only when all eight fields are non-null; empty strings and the "null"
     * placeholder both count as present. Example: after clearCache, smsCode, token, ssoid and
     * deviceId are null, so this returns false until each one is set again.
     */
    public boolean checkParaAddDeviceReqCertClaim() {
        return (this.nonceDeviceReqCert != null && this.nonceServer != null && this.smsCode != null && this.token != null && this.ssoid != null && this.deviceId != null && this.csrDae != null && this.csrDai != null);
    }

    /**
     * Resets only the account inputs and the server chain; nonces, CSRs, keys, certificates, cmk
     * and the lskf values survive. smsCode becomes a real null rather than the initializer's
     * placeholder text.
     */
    public void clearCache() {
        this.deviceId = null;
        this.ssoid = null;
        this.smsCode = null;
        this.token = null;
        this.certChainGetServerCert = null;
    }

    public String getAppPackage() {
        return this.appPackage;
    }

    public List<X509Certificate> getCertChainGetServerCert() {
        return this.certChainGetServerCert;
    }

    public String getClientIp() {
        return this.clientIp;
    }

    public byte[] getCmk() {
        return this.cmk;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getEccCertAeString() {
        return this.eccCertAeString;
    }
    public String getEccCertAiString() {
        return this.eccCertAiString;
    }
    public String getEccCertCeString() {
        return this.eccCertCeString;
    }

    /**
     * While eccCertCiString is set, every call parses that string and overwrites any value passed
     * to setEccCertCi. A parse failure is logged and leaves null. The stored value is returned
     * only when that string is null.
     */
    public X509Certificate getEccCertCi() {
        if (null != this.eccCertCiString) {
            try {
                this.eccCertCi = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(this.eccCertCiString.getBytes()));
                return this.eccCertCi;
            } catch (CertificateException e) {
                KmsLog.ex(e);
                this.eccCertCi = null;
                return null;
            }
        }
        return this.eccCertCi;
    }

    public String getEccCertCiString() {
        return this.eccCertCiString;
    }

    public String getEccCertDaeString() {
        return this.eccCertDaeString;
    }

    public String getEccCertDaiString() {return eccCertDaiString;}
    public String getLskf() {
        return this.lskf;
    }

    public String getLskf2Base64() {
        return this.lskf2Base64;
    }

    public byte[] getLskfByte1() {
        return this.lskfByte1;
    }


    public OmkmsService.LSKF_KDF_Config getLskfKdfConfig() {
        return this.lskfKdfConfig;
    }

    public String getNonceDeviceDownloadCmk() {
        return this.nonceDeviceDownloadCmk;
    }

    public String getNonceDeviceGetLskfConfig() {
        return this.nonceDeviceGetLskfConfig;
    }

    public String getNonceDeviceReqCert() {
        return this.nonceDeviceReqCert;
    }

    public String getNonceServer() {
        return this.nonceServer;
    }

    public String getNonceServerGetLskfConfig() {
        return this.nonceServerGetLskfConfig;
    }


    public OsecKeyStore getOsecKeyStore() {
        return this.osecKeyStore;
    }

    public String getPemPrivateKeyDae() {
        return this.pemPrivateKeyDae;
    }

    public String getPemPrivateKeyDai() {
        return this.pemPrivateKeyDai;
    }

    public String getPemPublicKeyDae() {
        return this.pemPublicKeyDae;
    }

    public String getPemPublicKeyDai() {
        return this.pemPublicKeyDai;
    }

    public String getSmsCode() {
        return this.smsCode;
    }

    public String getSsoid() {
        return this.ssoid;
    }

    public String getToken() {
        return this.token;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setCertChainGetServerCert(List<X509Certificate> certChainGetServerCert) {
        this.certChainGetServerCert = certChainGetServerCert;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through getCmk. setLskfByte1
     * works the same way.
     */
    public void setCmk(byte[] cmk) {
        this.cmk = cmk;
    }


    public void setCsrDae(String csrDae) {
        this.csrDae = csrDae;
    }

    public void setCsrDai(String csrDai) {
        this.csrDai = csrDai;
    }

    /**
     * Seven setters return this and can be chained, for example cache.setToken(t).setSsoid(s):
     * those for deviceId, lskf, lskfByte1, lskfKdfConfig, smsCode, ssoid and token. The others
     * return void.
     */
    public InitOsecKmsCach setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public void setEccCertAeString(String eccCertAeString) {
        this.eccCertAeString = eccCertAeString;
    }

    public void setEccCertAiString(String eccCertAiString) {
        this.eccCertAiString = eccCertAiString;
    }

    public void setEccCertCe(X509Certificate eccCertCe) {
        this.eccCertCe = eccCertCe;
    }


    public void setEccCertCeString(String eccCertCeString) {
        this.eccCertCeString = eccCertCeString;
    }

    public void setEccCertCi(X509Certificate eccCertCi) {
        this.eccCertCi = eccCertCi;
    }

    public void setEccCertCiString(String eccCertCiString) {
        // Setting this back to null makes getEccCertCi return the certificate it last parsed or
        // was given, instead of parsing again.
        this.eccCertCiString = eccCertCiString;
    }

    public void setEccCertDaeString(String eccCertDaeString) {
        this.eccCertDaeString = eccCertDaeString;
    }

    public void setEccCertDaiString(String eccCertDaiString) {
        this.eccCertDaiString = eccCertDaiString;
    }


    public InitOsecKmsCach setLskf(String lskf) {
        this.lskf = lskf;
        return this;
    }

    public void setLskf2Base64(String lskf2Base64) {
        this.lskf2Base64 = lskf2Base64;
    }

    public InitOsecKmsCach setLskfByte1(byte[] lskfByte1) {
        this.lskfByte1 = lskfByte1;
        return this;
    }

    public InitOsecKmsCach setLskfKdfConfig(OmkmsService.LSKF_KDF_Config lskfKdfConfig) {
        this.lskfKdfConfig = lskfKdfConfig;
        return this;
    }

    public void setNonceDeviceDownloadCmk(String nonceDeviceDownloadCmk) {
        this.nonceDeviceDownloadCmk = nonceDeviceDownloadCmk;
    }

    public void setNonceDeviceGetLskfConfig(String nonceDeviceGetLskfConfig) {
        this.nonceDeviceGetLskfConfig = nonceDeviceGetLskfConfig;
    }

    /**
     * Writes nonceDeviceReqCert, which is the field read by getNonceDeviceReqCert and required by
     * checkParaAddDeviceReqCertClaim.
     */
    public void setNonceDeviceReqCert(String nonceDeviceReqCert) {
        this.nonceDeviceReqCert = nonceDeviceReqCert;
    }

    public void setNonceServer(String nonceServer) {
        this.nonceServer = nonceServer;
    }

    public void setNonceServerGetLskfConfig(String nonceServerGetLskfConfig) {
        this.nonceServerGetLskfConfig = nonceServerGetLskfConfig;
    }

    public void setPemPrivateKeyDae(String pemPrivateKeyDae) {
        this.pemPrivateKeyDae = pemPrivateKeyDae;
    }

    public void setPemPrivateKeyDai(String pemPrivateKeyDai) {
        this.pemPrivateKeyDai = pemPrivateKeyDai;
    }

    public void setPemPublicKeyDae(String pemPublicKeyDae) {
        this.pemPublicKeyDae = pemPublicKeyDae;
    }

    public void setPemPublicKeyDai(String pemPublicKeyDai) {
        this.pemPublicKeyDai = pemPublicKeyDai;
    }

    public InitOsecKmsCach setSmsCode(String smsCode) {
        this.smsCode = smsCode;
        return this;
    }

    public InitOsecKmsCach setSsoid(String ssoid) {
        this.ssoid = ssoid;
        return this;
    }

    public InitOsecKmsCach setToken(String token) {
        this.token = token;
        return this;
    }
}
