/*
 * Builds the encrypted protobuf body for the "REUploadCMK" RPC, which replaces the old lskf2 value
 * with a new one. Callers fill the nested Builder through its setters and then call build().
 * build() checks the required strings, assembles an ECMK3 and a claim, and signs the decoded
 * service nonce followed by the claim bytes. It then packs that signature into an e-claim with the
 * claim, encrypts the e-claim with the given certificate and wraps the ciphertext in
 * ReqReUploadCMK. The finished request object only exposes the action name and that message; URL
 * building is left to KmsHttpRpcRequest.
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

/**
 * Re-upload Cmk request
 */
public class KmsReUploadCmkRequest extends KmsHttpRpcRequest {
    /**
     * Log tag shared by the builder's error and debug messages.
     */
    private static final String TAG = "KmsReUploadCmkRequest";

    /**
     * Final message whose only payload is the encrypted e-claim; it is set once by the private
     * constructor.
     */
    private OmkmsService.ReqReUploadCMK reqReUploadCMK;
    private String action;

    /**
     * Reachable only through Builder.build(), so an instance exists only after validation, signing
     * and encryption have succeeded.
     */
    private KmsReUploadCmkRequest(Builder builder) {
        this.reqReUploadCMK = builder.reqReUploadCMK;
        this.action = builder.action;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return action;
    }

    public OmkmsService.ReqReUploadCMK getReqReUploadCMK() {
        return reqReUploadCMK;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    /**
     * Setters only store values, and all the work happens in build(). setECmk3Base64 and
     * setVersion reject bad input at once, while the other required strings are checked only when
     * build() runs.
     */
    public static class Builder {
        /**
         * Default action name, used unless setAction replaces it.
         */
        private String action = "REUploadCMK";
        /**
         * Stays 0 when setVersion is never called, and 0 is accepted.
         */
        private int version;
        private String eCmk3Base64;
        private OmkmsService.ECMK3 ecmk3;
        private String ssoid;
        private String deviceId;
        private String deviceStatus;
        private String lskf2StringOld;
        private String lskf2StringNew;
        private String nonceServiceForReqReUploadCmk;
        private OmkmsService.ReqReUploadCMKClaim reqReUploadCMKClaim;
        private OmkmsService.ReqReUploadCMKEClaim reqReUploadCMKEClaim;
        private String eccCertCeString;
        private OmkmsService.ReqReUploadCMK reqReUploadCMK;

        public Builder() {
        }

        /**
         * Throws IllegalArgumentException for a missing required string. It returns null rather
         * than throwing when no signature is produced, so callers must check for null.
         */
        public KmsReUploadCmkRequest build() {
            if (TextUtils.isEmpty(ssoid)) {
                KmsLog.e(TAG, "build,ssoid cannot be null or empty.");
                throw new IllegalArgumentException("ssoid cannot be null or empty.");
            }

            if (TextUtils.isEmpty(deviceId)) {
                KmsLog.e(TAG, "build,deviceId cannot be null or empty.");
                throw new IllegalArgumentException("deviceId cannot be null or empty.");
            }

            if (TextUtils.isEmpty(lskf2StringOld)) {
                KmsLog.e(TAG, "build,lskf2StringOld cannot be null or empty.");
                throw new IllegalArgumentException("lskf2StringOld cannot be null or empty.");
            }

            if (TextUtils.isEmpty(lskf2StringNew)) {
                KmsLog.e(TAG, "build,lskf2StringNew cannot be null or empty.");
                throw new IllegalArgumentException("lskf2StringNew cannot be null or empty.");
            }

            if (TextUtils.isEmpty(nonceServiceForReqReUploadCmk)) {
                KmsLog.e(TAG, "build,nonceServiceForReqReUploadCmk cannot be null or empty.");
                throw new IllegalArgumentException("nonceServiceForReqReUploadCmk cannot be null or empty.");
            }

            if (TextUtils.isEmpty(eccCertCeString)) {
                KmsLog.e(TAG, "build,eccCertCeString cannot be null or empty.");
                throw new IllegalArgumentException("eccCertCeString cannot be null or empty.");
            }

            // Wraps the version and the Base64 ECMK3 string into the ECMK3 message that is
            // embedded in the claim.
            ecmk3 = OmkmsService.ECMK3.newBuilder()
                    .setVersion(version)
                    .setB64Ecmk3(eCmk3Base64)
                    .build();

            reqReUploadCMKClaim = OmkmsService.ReqReUploadCMKClaim.newBuilder()
                    .setSsoid(ssoid)
                    .setDeviceId(deviceId)
                    .setDeviceStatus(deviceStatus)
                    .setLskf2New(lskf2StringNew)
                    .setLskf2Old(lskf2StringOld)
                    .setEcmk3(ecmk3)
                    .build();

            // Logs only the device status, version and sizes, not the lskf2 values.
            KmsLog.d(TAG, "ReUploadCmk_request," +
                    "device_status: " + deviceStatus + " ," +
                    "ecmk_3 version: " + ecmk3.getVersion());
            KmsLog.d(TAG, "ReUploadCmk_request," +
                    "reqReUploadCMKClaim length: " + reqReUploadCMKClaim.getSerializedSize());

            // signed data: decoded service nonce followed by the serialized claim
            byte[] b64NonceServiceForReqReUploadCmk = Base64.decode(nonceServiceForReqReUploadCmk, Base64.NO_WRAP);
            byte[] rawReqReUploadCMKClaim = reqReUploadCMKClaim.toByteArray();
            // The buffer is the nonce length plus the claim length. For example, a 16-byte decoded
            // nonce and a 120-byte claim give 136 bytes, with the claim starting at offset 16.
            byte[] sigMatter = new byte[b64NonceServiceForReqReUploadCmk.length + rawReqReUploadCMKClaim.length];
            System.arraycopy(b64NonceServiceForReqReUploadCmk, 0, sigMatter, 0, b64NonceServiceForReqReUploadCmk.length);
            System.arraycopy(rawReqReUploadCMKClaim, 0, sigMatter, b64NonceServiceForReqReUploadCmk.length, rawReqReUploadCMKClaim.length);

            // The signature comes from KmsUtils under the key alias "EcKeyPairDai" and covers the
            // nonce plus the claim. The server therefore needs that same nonce to verify it.
            byte[] sigBytesFromTee = KmsUtils.generateSignature("EcKeyPairDai", sigMatter);
            if (sigBytesFromTee == null) {
                Exception e = new Exception("signature is null");
                KmsLog.ex(TAG, null, e);
                return null;
            }

            // The raw signature is repacked by OsecCryptoUtils and then Base64-encoded without
            // line breaks, because the e-claim carries the signature as a string.
            byte[] sigBytesFromTee64 = OsecCryptoUtils.osecCmsSignaturePack(sigBytesFromTee);
            String sig = Base64.encodeToString(sigBytesFromTee64, Base64.NO_WRAP);

            reqReUploadCMKEClaim = OmkmsService.ReqReUploadCMKEClaim.newBuilder()
                    .setClaim(reqReUploadCMKClaim)
                    .setSig(sig)
                    .build();

            KmsLog.d(TAG, "ReUploadCmk_request," +
                    "reqReUploadCMKEClaim length: " + reqReUploadCMKEClaim.getSerializedSize());

            // The certificate string is turned into bytes with the platform default charset, and
            // the serialized e-claim, claim plus sig, is what gets encrypted.
            byte[] claimEncrypted = OsecCryptoUtils.osecEciesEncryptWithCert(eccCertCeString.getBytes(), reqReUploadCMKEClaim.toByteArray());
            KmsLog.d(TAG, "ReUploadCmk_request," +
                    "eClaim_String_base_64: " + Base64.encodeToString(claimEncrypted, Base64.NO_WRAP));

            // Copies the ciphertext into an immutable ByteString, so later changes to
            // claimEncrypted cannot alter the message.
            reqReUploadCMK = OmkmsService.ReqReUploadCMK.newBuilder()
                    .setEclaim(ByteString.copyFrom(claimEncrypted, 0, claimEncrypted.length))
                    .build();

            return new KmsReUploadCmkRequest(this);
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * A null or empty status is stored as the literal text "null". For example,
         * setDeviceStatus("") leaves deviceStatus equal to "null".
         */
        public Builder setDeviceStatus(String deviceStatus) {
            this.deviceStatus = deviceStatus;
            if (TextUtils.isEmpty(deviceStatus)) {
                this.deviceStatus = "null";
            }
            return this;
        }

        /**
         * Fails fast on null or empty input, unlike the other string setters, which are checked in
         * build().
         */
        public Builder setECmk3Base64(String eCmk3Base64) {
            if (TextUtils.isEmpty(eCmk3Base64)) {
                KmsLog.e(TAG, "setECmk3Base64,eCmk3Base64 cannot be null or empty.");
                throw new IllegalArgumentException("eCmk3Base64 cannot be null or empty.");
            }
            this.eCmk3Base64 = eCmk3Base64;
            return this;
        }

        public Builder setEccCertCeString(String eccCertCeString) {
            this.eccCertCeString = eccCertCeString;
            return this;
        }

        public Builder setLskf2StringNew(String lskf2StringNew) {
            this.lskf2StringNew = lskf2StringNew;
            return this;
        }

        public Builder setLskf2StringOld(String lskf2StringOld) {
            this.lskf2StringOld = lskf2StringOld;
            return this;
        }

        public Builder setNonceServiceForReqReUploadCmk(String nonceServiceForReqReUploadCmk) {
            this.nonceServiceForReqReUploadCmk = nonceServiceForReqReUploadCmk;
            return this;
        }

        public Builder setSsoid(String ssoid) {
            this.ssoid = ssoid;
            return this;
        }

        /**
         * Rejects negative values, so -1 throws while 0 and above are kept.
         */
        public Builder setVersion(int version) {
            if (version < 0) {
                KmsLog.e(TAG, "setVersion,cmk version value invalid.");
                throw new IllegalArgumentException("cmk version value invalid.");
            }
            this.version = version;
            return this;
        }
    }
}
