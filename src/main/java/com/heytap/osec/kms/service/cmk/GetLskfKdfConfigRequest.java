/*
 * Builds the encrypted request for the GetLSKFKDFConfig action. A caller sets the device id, nonce
 * and account id on the Builder, and each setter rejects null or empty input with
 * InnerParameterException. build packs them into a ReqGetLSKFKDFConfigClaim and ECIES-encrypts its
 * serialized bytes with the PEM certificate stored under the alias KmsCertCe. It then hands the
 * ciphertext to the constructor, which wraps it as the eclaim field of the message returned by
 * getReqGetLSKFKDFConfig.
 */
package com.heytap.osec.kms.service.cmk;

import android.util.Base64;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.keystore.KeyStoreGetPemCertWithAliasHelper;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.utils.KmsLog;

import omkmsservice.OmkmsService;

/**
 * description：getLskfConfig 请求类
 */
public class GetLskfKdfConfigRequest extends KmsHttpRpcRequest {

    private static final String TAG = "GetLskfKdfConfigRequest";
    private OmkmsService.ReqGetLSKFKDFConfig mConfig;

    /**
     * Copies the whole array into a ByteString, so later changes to the eclaim array do not reach
     * the message. A null array fails on eclaim.length.
     */
    public GetLskfKdfConfigRequest(byte[] eclaim) {
        this.mConfig = OmkmsService.ReqGetLSKFKDFConfig.newBuilder().setEclaim(ByteString.copyFrom(eclaim, 0, eclaim.length)).build();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        // Every instance gets the same fixed action name, whatever the claim contents.
        return "GetLSKFKDFConfig";
    }

    public OmkmsService.ReqGetLSKFKDFConfig getReqGetLSKFKDFConfig() {
        return mConfig;
    }

    public static class Builder {
        private String deviceId;
        private String nonceD;
        private String accountId;

        public Builder setNonceD(String nonceD) {
            if (nonceD == null || nonceD.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException(
                        "Inner error,nonceDeviceGetLskfConfig cannot be nuu or empty");
            }
            this.nonceD = nonceD;
            return this;
        }

        public Builder setAccountId(String accountId) {
            if (accountId == null || accountId.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException(
                        "Illegal request,Ssoid cannot be null or empty");
            }
            this.accountId = accountId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException(
                        "deviceID cannot be null or empty");
            }
            this.deviceId = deviceId;
            return this;
        }

        /**
         * All three setters must be called first, because a field left null is passed straight to
         * the protobuf claim builder, whose string setters reject null.
         */
        public GetLskfKdfConfigRequest build() {
            OmkmsService.ReqGetLSKFKDFConfigClaim claim = OmkmsService.ReqGetLSKFKDFConfigClaim.newBuilder()
                    .setAccountId(accountId)
                    .setDeviceId(deviceId)
                    .setNonceD(nonceD)
                    .build();

            // The certificate comes from the key store by alias, so only the serialized claim
            // varies between requests.
            byte[] eclaim = OsecCryptoUtils.osecEciesEncryptWithCert(
                    KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe").getBytes(),
                    claim.toByteArray());
            KmsLog.d(TAG, "GetLSKFKDFConfig_request, nonce_d: " + nonceD);
            KmsLog.d(TAG, "GetLSKFKDFConfig_request, eclaim: " + Base64.encodeToString(eclaim, Base64.NO_WRAP));

            return new GetLskfKdfConfigRequest(eclaim);
        }
    }
}
