/*
 * Builds the request for the "AddDeviceInit" step. The builder writes most values straight into a
 * ReqAddDeviceInitClaim protobuf builder and keeps the certificate string aside. build()
 * serializes the claim, encrypts it with ECIES under the certificate, and copies the ciphertext,
 * nonce and claim builder into a new request. Any exception inside build() is logged, and build()
 * then returns null, so callers must check the result. toString prints the nonce as is but passes
 * ssoid, device id and token through KmsUtils.getMd together with the request UUID.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import android.util.Base64;

import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;

import omkmsservice.OmkmsService;

public class KmsAddDeviceInitRequest extends KmsHttpRpcRequest {

    private static final String TAG = "AddDeviceInit_req";
    private static final String ACTION = "AddDeviceInit";

    /**
     * The same builder object the Builder filled, not a copy. toString reads ssoid, device id and
     * token from it.
     */
    private OmkmsService.ReqAddDeviceInitClaim.Builder claimBuilder;
    private byte[] claimEncrypted;
    private String nonceD;
    private OmkmsService.DeviceInfo deviceInfo;

    private KmsAddDeviceInitRequest() {
    }

    public static Builder newBuilder() {
        return new KmsAddDeviceInitRequest.Builder();
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    public byte[] getClaimEncrypted() {
        return claimEncrypted;
    }

    public String getNonceD() {
        return nonceD;
    }

    /**
     * Reads through claimBuilder, which only build() assigns.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TAG)
                .append("[").append("reqId:").append(getUuid())
                .append(", ssoid:").append(KmsUtils.getMd(getUuid(), claimBuilder.getSsoid()))
                .append(", deviceId:").append(KmsUtils.getMd(getUuid(), claimBuilder.getDeviceId()))
                .append(", token:").append(KmsUtils.getMd(getUuid(), claimBuilder.getToken()))
                .append(", nonceD:").append(nonceD).append("]");
        return stringBuilder.toString();
    }

    public static class Builder{

        private OmkmsService.ReqAddDeviceInitClaim.Builder claimBuilder ;
        private OmkmsService.DeviceInfo deviceInfo;
        private String certCe;
        /**
         * certCe starts null. If setCertCe is never called, build() fails on certCe.getBytes(),
         * logs the error and returns null.
         */
        public Builder() {
            claimBuilder = OmkmsService.ReqAddDeviceInitClaim.newBuilder();
            certCe = null;
        }
        public Builder setToken(String token) {
            claimBuilder.setToken(token);
            return this;
        }

        public Builder setNonceD(String nonce) {
            claimBuilder.setNonceD(nonce);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            claimBuilder.setDeviceId(deviceId);
            return this;
        }

        public Builder setAppPackage(String appPackage) {
            claimBuilder.setAppPackage(appPackage);
            return this;
        }

        public Builder setSsoid(String ssoid) {
            claimBuilder.setSsoid(ssoid);
            return this;
        }

        /**
         * Stores the device info both in the claim and in the Builder's own field.
         */
        public Builder setDeviceInfo(OmkmsService.DeviceInfo deviceInfo) {
            claimBuilder.setDeviceInfo(deviceInfo);
            this.deviceInfo = deviceInfo;
            return this;
        }

        public Builder setCertCe(String certCe) {
            this.certCe = certCe;
            return this;
        }

        public KmsAddDeviceInitRequest build() {
            try {
                KmsLog.d(TAG, "KmsAddDeviceInitRequest: app package " + claimBuilder.getAppPackage());

                // Only the serialized claim is encrypted; the certificate itself is not part of
                // the payload.
                byte[] data = claimBuilder.build().toByteArray();
                byte[] encrypt = OsecCryptoUtils.osecEciesEncryptWithCert(certCe.getBytes(), data);
                KmsLog.d(TAG, "eclaim String base64:" + Base64.encodeToString(encrypt, Base64.NO_WRAP));
                KmsAddDeviceInitRequest kmsRequest = new KmsAddDeviceInitRequest();
                kmsRequest.claimEncrypted = encrypt;
                // Read back from the claim, so an unset nonce comes out as the protobuf default
                // empty string.
                kmsRequest.nonceD = claimBuilder.getNonceD();
                kmsRequest.claimBuilder = claimBuilder;
                return kmsRequest;
            } catch (Exception e) {
                KmsLog.ex(e);
            }
            return null;
        }

    }

}
