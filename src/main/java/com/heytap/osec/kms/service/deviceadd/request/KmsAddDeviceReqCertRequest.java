/*
 * Builds the request for the "AddDeviceReqCert" step, which carries an encrypted claim and a
 * device MAC. build() first requires that six key or certificate strings and six claim values are
 * non-null and non-empty. It then generates two CSRs: one from the keystore alias "EcKeyPairDai"
 * and one from the supplied Dae PEM key pair, each with a subject built from ssoid and device id.
 * The CSRs go into a ReqAddDeviceReqCertClaim message, which is encrypted with the Ce certificate.
 * Finally an HMAC keyed by the token is computed over the decoded service nonce, the SMS code and
 * that ciphertext. The request keeps only the ciphertext and the MAC.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import android.util.Base64;

import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.exception.KmsKeyStoreException;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.utils.CsrHelper;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.OsecKeyStoreCsrHelper;

import java.security.KeyStore;
import java.util.ArrayList;

import omkmsservice.OmkmsService;

public class KmsAddDeviceReqCertRequest extends KmsHttpRpcRequest {

    private static final String TAG = "AddDeviceReqCert_req";
    private static final String ACTION = "AddDeviceReqCert";

    /**
     * HMAC output from build(), sent along with the encrypted claim.
     */
    private final byte[] macDevice;
    private final byte[] claimEncrypted;

    private KmsAddDeviceReqCertRequest(Builder builder) {
        macDevice = builder.mMacDevice;
        claimEncrypted = builder.claimEncrypted;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    public byte[] getClaimEncrypted() {
        return claimEncrypted;
    }

    public byte[] getMacDevice() {
        return macDevice;
    }

    public static class Builder {

        OmkmsService.ReqAddDeviceReqCertClaim.Builder claimBuilder;
        private String token;
        private String deviceId;
        private String nonceDevice;
        private String ssoid;
        private String nonceService;
        /**
         * Default empty strings, so setAppPackage on the claim receives "" rather than null when
         * no package was given.
         */
        private String clientIp = "";
        private String appPackage = "";
        private String smsCode;

        private OmkmsService.ReqAddDeviceReqCertClaim reqAddDeviceReqCertClaim;

        private byte[] claimEncrypted;
        private byte[] mMacDevice;
        private String mPemPublicKeyDai;
        private String mPemPrivateKeyDai;
        private String mPemPrivateKeyDae;
        private String mPemPublicKeyDae;
        private String mEccCertCeString;
        private String mEccCertCiString;
        private String mCsrDai;

        private String mCsrDae;

        /**
         * Private, so newBuilder() is the only way to get a Builder.
         */
        private Builder() {
            claimBuilder = OmkmsService.ReqAddDeviceReqCertClaim.newBuilder();
        }

        public Builder setNonceDevice(String nonceDevice) {
            this.nonceDevice = nonceDevice;
            return this;
        }

        public Builder setNonceService(String nonceService) {
            this.nonceService = nonceService;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setSsoid(String ssoId) {
            this.ssoid = ssoId;
            return this;
        }

        public Builder setClientIp(String clientIp) {
            this.clientIp = clientIp;
            return this;
        }

        public Builder setAppPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        public Builder setSmsCode(String smsCode) {
            this.smsCode = smsCode;
            return this;
        }

        public Builder setmPemPublicKeyDai(String mPemPublicKeyDai) {
            this.mPemPublicKeyDai = mPemPublicKeyDai;
            return this;
        }

        public Builder setmPemPrivateKeyDai(String mPemPrivateKeyDai) {
            this.mPemPrivateKeyDai = mPemPrivateKeyDai;
            return this;
        }

        public Builder setmPemPrivateKeyDae(String mPemPrivateKeyDae) {
            this.mPemPrivateKeyDae = mPemPrivateKeyDae;
            return this;
        }

        public Builder setmPemPublicKeyDae(String mPemPublicKeyDae) {
            this.mPemPublicKeyDae = mPemPublicKeyDae;
            return this;
        }

        public Builder setEccCertCe(String eccCertCe) {
            this.mEccCertCeString = eccCertCe;
            return this;
        }

        public Builder setEccCertCi(String eccCertCi) {
            this.mEccCertCiString = eccCertCi;
            return this;
        }

        /**
         * Any validation, CSR or encryption failure throws, so no partly filled request is ever
         * returned.
         */
        public KmsAddDeviceReqCertRequest build()
                throws KmsArgumentException.InnerParameterException, KmsKeyStoreException.ClaimEncryptException {
            // All six key and certificate strings are required, even though the claim itself only
            // carries CSRs.
            if (null == mPemPublicKeyDae || null == mPemPrivateKeyDae || null == mPemPublicKeyDai
                    || null == mPemPrivateKeyDai || null == mEccCertCeString || null == mEccCertCiString) {
                throw new KmsArgumentException.InnerParameterException("Parameter cannot be null");
            }

            if (mPemPublicKeyDae.isEmpty() || mPemPrivateKeyDae.isEmpty() || mPemPublicKeyDai.isEmpty()
                    || mPemPrivateKeyDai.isEmpty() || mEccCertCeString.isEmpty() || mEccCertCiString.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("Parameter cannot be empty");
            }
            // check other parameter
            if (null == nonceDevice || null == nonceService || null == smsCode || null == token || null == ssoid
                    || null == deviceId) {
                throw new KmsArgumentException.InnerParameterException(
                        "Parameter of claim specific cannot be null");
            }
            if (nonceDevice.isEmpty() || nonceService.isEmpty() || smsCode.isEmpty() || token.isEmpty()
                    || ssoid.isEmpty() || deviceId.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException(
                        "Parameter of claim specific cannot be empty");
            }

            final java.util.List<String> dae_key_pair = new ArrayList<>();
            // The list order is public key first, then private key, as passed to
            // CsrHelper.generateCSR.
            dae_key_pair.add(mPemPublicKeyDae);
            dae_key_pair.add(mPemPrivateKeyDae);
            final java.util.List<String> dai_key_pair = new ArrayList<>();
            dai_key_pair.add(mPemPublicKeyDai);
            dai_key_pair.add(mPemPrivateKeyDai);

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // Loads the Android keystore with no parameters before the CSR helper reads the
                // alias from it.
                keyStore.load(null);
                // For example, ssoid "123" and device id "abc" give the name "123_i.abc.omkms",
                // built with the key under alias "EcKeyPairDai".
                mCsrDai = OsecKeyStoreCsrHelper.generateCSR(ssoid + "_i." + deviceId + ".omkms", "EcKeyPairDai");
                // Same example gives "123_e.abc.omkms", here built from the in-memory PEM pair
                // rather than the keystore.
                mCsrDae = CsrHelper.generateCSR(dae_key_pair, ssoid + "_e." + deviceId + ".omkms");
            } catch (Exception ex) {
                KmsLog.ex(ex);
                throw new KmsArgumentException.InnerParameterException("Cannot gen CSR");
            }

            final OmkmsService.ReqAddDeviceReqCertClaim.Builder finalDeviceReqCertClaimBuilder =
                    OmkmsService.ReqAddDeviceReqCertClaim.newBuilder();
            finalDeviceReqCertClaimBuilder.setNonceD(nonceDevice)
                    .setNonceS(nonceService)
                    .setSmsCode(smsCode)
                    .setToken(token)
                    .setSsoid(ssoid)
                    .setAppPackage(appPackage)
                    .setDeviceId(deviceId)
                    .setCsrDAE(mCsrDae)
                    .setCsrDAI(mCsrDai);
            KmsLog.d(TAG, "AddDeviceReqCert_request,nonce_d: " + nonceDevice);
            KmsLog.d(TAG, "AddDeviceReqCert_request,nonce_s: " + nonceService);
            // Logs only the SMS code's length, not the code itself.
            KmsLog.d(TAG, "AddDeviceReqCert_request,sms_code length: " + smsCode.length());
            KmsLog.d(TAG, "AddDeviceReqCert_request,csr_d_a_i: " + mCsrDai);
            KmsLog.d(TAG, "AddDeviceReqCert_request,csr_d_a_e: " + mCsrDae);

            reqAddDeviceReqCertClaim = finalDeviceReqCertClaimBuilder.build();
            if (null == reqAddDeviceReqCertClaim) {
                throw new KmsArgumentException.InnerParameterException("Inner Parameter reqAddDeviceReqCertClaim is null");
            }
            // The claim is encrypted with the Ce certificate's bytes; the Ci certificate is only
            // checked for presence.
            claimEncrypted = OsecCryptoUtils.osecEciesEncryptWithCert(mEccCertCeString.getBytes(),
                    reqAddDeviceReqCertClaim.toByteArray());

            KmsLog.d(TAG, "AddDeviceReqCert_request,eclaim: " + claimEncrypted);

            if (null == claimEncrypted) {
                throw new KmsKeyStoreException.ClaimEncryptException("Inner encrypt fail");
            }
            // The service nonce must be valid Base64; the raw decoded bytes, not the string, enter
            // the MAC input.
            byte[] nonce_service = Base64.decode(nonceService, Base64.DEFAULT);
            byte[] connect;
            // Concatenates nonce, SMS code and ciphertext. For example, a 16-byte nonce, the code
            // "123456" (6 bytes) and 100 bytes of ciphertext fill 122 bytes, starting at offsets
            // 0, 16 and 22.
            connect = new byte[nonce_service.length + smsCode.getBytes().length + claimEncrypted.length];
            System.arraycopy(nonce_service, 0, connect, 0, nonce_service.length);
            System.arraycopy(smsCode.getBytes(), 0, connect, nonce_service.length, smsCode.getBytes().length);
            System.arraycopy(claimEncrypted, 0, connect,
                    nonce_service.length + smsCode.getBytes().length, claimEncrypted.length);

            // The HMAC input is the bytes of the NO_WRAP Base64 text of the buffer, not the buffer
            // itself. The key is the token's bytes.
            String connect_base64 = Base64.encodeToString(connect, Base64.NO_WRAP);
            mMacDevice = OsecCryptoUtils.genHmacDevice(token.getBytes(), connect_base64.getBytes());

            if (null == mMacDevice) {
                throw new KmsKeyStoreException.ClaimEncryptException("Inner Hmac fail");
            }
            return new KmsAddDeviceReqCertRequest(this);
        }
    }

}
