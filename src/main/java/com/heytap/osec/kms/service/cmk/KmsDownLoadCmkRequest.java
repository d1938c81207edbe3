/*
 * Assembles the signed and encrypted request for the DownloadCMK action. A caller fills the
 * Builder with the account, device, target device, status, LSKF value and version, a device nonce,
 * a Base64 server nonce and a PEM certificate. Each setter rejects null or empty input with
 * IllegalArgumentException. build turns these into a ReqDownloadCMKClaim and signs the server
 * nonce followed by the claim with the key under alias EcKeyPairDai. It puts the packed signature
 * and the claim into a ReqDownloadCMKEClaim, ECIES-encrypts that with the certificate and wraps
 * the ciphertext in a ReqDownloadCMK, which the private constructor copies.
 */
package com.heytap.osec.kms.service.cmk;

import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;

import omkmsservice.OmkmsService;

public class KmsDownLoadCmkRequest extends KmsHttpRpcRequest {
    private static final String TAG = "KmsDownLoadCmkRequest";
    private OmkmsService.ReqDownloadCMK reqDownloadCMK;
    /**
     * Taken from the builder, which only ever holds DownloadCMK, so every instance reports that
     * action.
     */
    private String action;

    private KmsDownLoadCmkRequest(Builder builder) {
        this.reqDownloadCMK = builder.reqDownloadCMK;
        this.action = builder.action;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return action;
    }

    public OmkmsService.ReqDownloadCMK getReqDownloadCMK() {
        return this.reqDownloadCMK;
    }

    @Override
    public String getUrl(String host) {
        // Only delegates to the inherited URL construction.
        return super.getUrl(host);
    }

    public static class Builder {
        /**
         * No setter assigns this field, so it keeps this default.
         */
        private String action = "DownloadCMK";
        private String eccCertStringCe;
        private String lskf2Base64;
        private String lskfVersion;
        private String deviceId;
        private String targetDeviceId;
        private String nonceDeviceDownloadCmk;
        private String nonceServerGetLskfConfig;
        private String ssoid;
        private String deviceStatus;
        /**
         * Intermediate messages that stay on the builder after build runs. reqDownloadCMK is the
         * one the constructor copies into the request.
         */
        private OmkmsService.ReqDownloadCMKClaim reqDownloadCMKClaim;
        private OmkmsService.ReqDownloadCMKEClaim reqDownloadCMKEClaim;
        private OmkmsService.ReqDownloadCMK reqDownloadCMK;

        public Builder() {
        }

        /**
         * Read-back accessors for values already set. Each returns null until its setter has run.
         */
        public String getEccCertStringCe() {
            return eccCertStringCe;
        }

        public String getLskf2Base64() {
            return lskf2Base64;
        }

        public String getLskfVersion() {
            return lskfVersion;
        }

        public String getNonceDeviceDownloadCmk() {
            return nonceDeviceDownloadCmk;
        }

        public String getNonceServerGetLskfConfig() {
            return nonceServerGetLskfConfig;
        }

        public Builder setDeviceId(String deviceId) {
            if (TextUtils.isEmpty(deviceId))
                throw new IllegalArgumentException("deviceId must not be null or empty.");
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceStatus(String deviceStatus) {
            if (TextUtils.isEmpty(deviceStatus))
                throw new IllegalArgumentException("deviceStatus must not be null or empty.");
            this.deviceStatus = deviceStatus;
            return this;
        }

        public Builder setEccCertStringCe(String eccCertStringCe) {
            if (TextUtils.isEmpty(eccCertStringCe))
                throw new IllegalArgumentException("pemEcCertString must not be null or empty.");
            this.eccCertStringCe = eccCertStringCe;
            return this;
        }

        public Builder setLskf2Base64(String lskf2Base64) {
            if (TextUtils.isEmpty(lskf2Base64))
                throw new IllegalArgumentException("lskf2Base64 must not be null or empty.");
            this.lskf2Base64 = lskf2Base64;
            return this;
        }

        public Builder setLskfVersion(String lskfVersion) {
            if (TextUtils.isEmpty(lskfVersion))
                throw new IllegalArgumentException("pemEcCertString must not be null or empty.");
            this.lskfVersion = lskfVersion;
            return this;
        }

        public Builder setNonceDeviceDownloadCmk(String nonceDeviceDownloadCmk) {
            if (TextUtils.isEmpty(nonceDeviceDownloadCmk))
                throw new IllegalArgumentException("nonceDevice must not be null or empty.");
            this.nonceDeviceDownloadCmk = nonceDeviceDownloadCmk;
            return this;
        }

        /**
         * The value must be Base64, because build decodes it with Base64.NO_WRAP before signing.
         */
        public Builder setNonceServer(String nonceServerGetLskfConfig) {
            if (TextUtils.isEmpty(nonceServerGetLskfConfig))
                throw new IllegalArgumentException("nonceServer must not be null or empty.");
            this.nonceServerGetLskfConfig = nonceServerGetLskfConfig;
            return this;
        }

        public Builder setSsoid(String ssoid) {
            if (TextUtils.isEmpty(ssoid))
                throw new IllegalArgumentException("ssoid must not be null or empty.");
            this.ssoid = ssoid;
            return this;
        }

        public Builder setTargetDeviceId(String targetDeviceId) {
            if (TextUtils.isEmpty(targetDeviceId))
                throw new IllegalArgumentException("targetDeviceId must not be null or empty.");
            this.targetDeviceId = targetDeviceId;
            return this;
        }

        /**
         * Every setter must have been called first. A null string field makes the protobuf claim
         * setters throw NullPointerException, and a null server nonce or certificate fails when
         * getBytes is called on it.
         */
        public KmsDownLoadCmkRequest build() throws NullPointerException {
            reqDownloadCMKClaim = OmkmsService.ReqDownloadCMKClaim.newBuilder()
                    .setAccountId(ssoid)
                    .setDeviceId(deviceId)
                    .setTargetDeviceId(targetDeviceId)
                    .setDeviceStatus(deviceStatus)
                    .setLskf2(lskf2Base64)
                    .setNonceD(nonceDeviceDownloadCmk)
                    .setLskfVersion(lskfVersion)
                    .build();

            // Decodes the server nonce to raw bytes. These bytes, not the Base64 text, form the
            // start of the signed buffer.
            byte[] stmp = Base64.decode(nonceServerGetLskfConfig.getBytes(), Base64.NO_WRAP);

            // server nonce followed by the serialized claim is what gets signed
            byte[] bytes = new byte[stmp.length + reqDownloadCMKClaim.toByteArray().length];

            // For example, a 16-byte decoded nonce and a 100-byte claim give a 116-byte buffer,
            // with the nonce in bytes 0 to 15 and the claim in bytes 16 to 115.
            System.arraycopy(stmp, 0, bytes, 0, stmp.length);
            System.arraycopy(reqDownloadCMKClaim.toByteArray(), 0, bytes, stmp.length,
                    reqDownloadCMKClaim.toByteArray().length);
            KmsLog.d(TAG, "DownloadCMK_request, stemp length: " + bytes.length);

            byte[] signature = KmsUtils.generateSignature("EcKeyPairDai", bytes);
            // A failed signature ends the build with a logged exception and a null return rather
            // than a throw, so callers must check the result for null.
            if (signature == null) {
                KmsLog.ex(TAG, null, new Exception("signature is null"));
                return null;
            }


            // The raw signature is packed by osecCmsSignaturePack before Base64 encoding, and the
            // encoded text goes into the sig field.
            String signatureBase64 = Base64.encodeToString(OsecCryptoUtils.osecCmsSignaturePack(signature),
                    Base64.NO_WRAP);

            // The claim is embedded as a message next to its signature, so the signed fields
            // travel together with the signature inside the envelope that is then encrypted.
            reqDownloadCMKEClaim = OmkmsService.ReqDownloadCMKEClaim.newBuilder().setSig(
                    signatureBase64).setClaim(reqDownloadCMKClaim).build();

            KmsLog.d(TAG, "DownloadCMK_request,String base64,signature: " + signatureBase64);
            KmsLog.d(TAG, "DownloadCMK_request, claim length: " + reqDownloadCMKClaim.getSerializedSize());
            KmsLog.d(TAG, "DownloadCMK_request,String base64,certCe:" + eccCertStringCe);

            // Encrypts the whole signed envelope, signature included, with the certificate the
            // caller supplied rather than one read from the key store.
            byte[] eClaim = OsecCryptoUtils.osecEciesEncryptWithCert(eccCertStringCe.getBytes(),
                    reqDownloadCMKEClaim.toByteArray());
            // A null ciphertext becomes the NullPointerException that build declares, unlike the
            // signature failure above, which returns null.
            if (eClaim == null) {
                KmsLog.e("osecEciesEncryptWithCert exception,result is null.");
                throw new NullPointerException("osecEciesEncryptWithCert exception,result is null.");
            }

            reqDownloadCMK = OmkmsService.ReqDownloadCMK.newBuilder().setEclaim(ByteString.copyFrom(eClaim, 0,
                    eClaim.length)).build();

            KmsLog.d(TAG, "DownloadCMK_request,String base64,eclaim: " + Base64.encodeToString(eClaim, Base64.NO_WRAP));

            // Reached only when every step succeeded. The constructor reads reqDownloadCMK and
            // action from this builder.
            return new KmsDownLoadCmkRequest(this);
        }
    }
}
