/*
 * Builds the request for the "AddDeviceDone" step. The builder checks token, ssoid, device id and
 * certificate as each is set. build() then puts token, ssoid, device id and any client IP or app
 * package into a ReqAddDeviceDoneClaim message and encrypts its serialized bytes with ECIES under
 * the certificate. The ciphertext becomes the eclaim field of a ReqAddDeviceDone message. The
 * private constructor copies the builder's fields, including both finished messages, so the
 * request only exists once its claim has been encrypted.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import android.util.Base64;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.utils.KmsLog;

import omkmsservice.OmkmsService;

public class KmsAddDeviceDoneRequest extends KmsHttpRpcRequest {
    private static final String TAG = "KmsAddDeviceDoneRequest";

    /**
     * Starts at "AddDeviceDone", but the constructor always replaces it with the builder's action,
     * which has the same default.
     */
    private String action = "AddDeviceDone";
    private final OmkmsService.ReqAddDeviceDone reqAddDeviceDone;
    private final OmkmsService.ReqAddDeviceDoneClaim reqAddDeviceDoneClaim;
    private final byte[] claimEncrypted;
    private final String token;
    private final String ssoid;
    private final String clienIp;
    private final String appPackage;
    private final String deviceId;
    private final String certCeString;

    /**
     * Only Builder.build() reaches this, after the claim and the outer message have both been
     * built.
     */
    private KmsAddDeviceDoneRequest(Builder builder){
        this.claimEncrypted = builder.claimEncrypted;
        this.token = builder.token;
        this.ssoid = builder.ssoid;
        this.clienIp = builder.clienIp;
        this.appPackage = builder.appPackage;
        this.deviceId = builder.deviceId;
        this.certCeString = builder.certCeString;
        this.action = builder.action;
        this.reqAddDeviceDone = builder.reqAddDeviceDone;
        this.reqAddDeviceDoneClaim = builder.reqAddDeviceDoneClaim;
    }

    public static Builder newBuilder(){
        return new Builder();
    }


    @Override
    public String getAction() {
        return action;
    }

    /**
     * Holds only the encrypted claim; the plain claim is not reachable through any getter.
     */
    public OmkmsService.ReqAddDeviceDone getReqAddDeviceDone(){
        return this.reqAddDeviceDone;
    }

    @Override
    public String getUrl() {
        // Adds nothing; the URL comes entirely from the superclass.
        return super.getUrl();
    }

    public static class Builder{
        private String action = "AddDeviceDone";
        private String token;
        private String deviceId;
        private String ssoid;
        private String clienIp;
        private String appPackage;
        public byte[] claimEncrypted;
        private String certCeString;

        OmkmsService.ReqAddDeviceDoneClaim reqAddDeviceDoneClaim;
        OmkmsService.ReqAddDeviceDone reqAddDeviceDone;
        /**
         * Rejects null or empty with InnerParameterException. A builder whose setter is never
         * called keeps token null, and build() still hands that value to the claim builder.
         */
        public Builder setToken(String token){
            if (token == null || token.isEmpty()){
                throw new KmsArgumentException.InnerParameterException("token can not be null or empty");
            }
            this.token = token;
            return this;
        }

        public Builder setSsoid(String ssoid){
            if (ssoid == null || ssoid.isEmpty()){
                throw new KmsArgumentException.InnerParameterException("token can not be null or empty");
            }
            this.ssoid = ssoid;
            return this;
        }

        /**
         * Not checked; a null value leaves the claim's clientIP field unset in build().
         */
        public Builder setClienIp(String clienIp) {
            this.clienIp = clienIp;
            return this;
        }

        public Builder setAppPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        /**
         * Only null is rejected, so an empty device id passes. The exception type here is
         * OutterParameterException, unlike the other checks.
         */
        public Builder setDeviceId(String deviceId) {
            if (deviceId == null){
                throw new KmsArgumentException.OutterParameterException("device id cannot be null");
            }

            this.deviceId = deviceId;
            return this;
        }

        /**
         * build() turns this string's bytes into the ECIES encryption key, so it must be set
         * before build().
         */
        public Builder setCertCeString(String certCeString){
            if (null == certCeString || certCeString.isEmpty()){
                throw new KmsArgumentException.InnerParameterException("Certificate cannot be null or empty");
            }
            this.certCeString = certCeString;
            return this;
        }

        /**
         * Returns void, so it cannot be chained. Null or empty restores the default action instead
         * of clearing it.
         */
        public void setAction(String action) {
            if (action == null || action.isEmpty()){
                this.action = "AddDeviceDone";
                return;
            }
            this.action = action;
        }

        public KmsAddDeviceDoneRequest build(){
            OmkmsService.ReqAddDeviceDoneClaim.Builder finalReqAddDeviceDoneClaim = OmkmsService.ReqAddDeviceDoneClaim.newBuilder();
            // Token, ssoid and device id are always written. Each setter must therefore have run
            // first, or build() passes a null into the claim builder.
            finalReqAddDeviceDoneClaim.setToken(token)
                    .setSsoid(ssoid)
                    .setDeviceId(deviceId);
            if (null != clienIp){
                finalReqAddDeviceDoneClaim.setClientIP(clienIp);
            }
            if (null != appPackage){
                finalReqAddDeviceDoneClaim.setAppPackage(appPackage);
            }
            reqAddDeviceDoneClaim = finalReqAddDeviceDoneClaim.build();
            // Encrypts the serialized claim with the certificate bytes in the platform default
            // charset.
            claimEncrypted = OsecCryptoUtils.osecEciesEncryptWithCert(certCeString.getBytes(), reqAddDeviceDoneClaim.toByteArray());
            // A null or zero-length ciphertext is treated as an encryption failure and stops the
            // build.
            if (null == claimEncrypted || claimEncrypted.length <= 0) {
                throw new KmsArgumentException.InnerParameterException("Cannot gen claim encrypted");
            }
            KmsLog.d(TAG, "AddDeviceDone_request, String base64 send to server,eclaim: " + Base64.encodeToString(claimEncrypted, Base64.NO_WRAP));

            OmkmsService.ReqAddDeviceDone.Builder finalReqAddDeviceDone = OmkmsService.ReqAddDeviceDone.newBuilder();
            // Copies the whole ciphertext, from offset 0 for its full length, into the protobuf
            // byte field.
            finalReqAddDeviceDone.setEclaim(ByteString.copyFrom(claimEncrypted, 0, claimEncrypted.length));
            reqAddDeviceDone = finalReqAddDeviceDone.build();

            return new KmsAddDeviceDoneRequest(this);
        }
    }
}
