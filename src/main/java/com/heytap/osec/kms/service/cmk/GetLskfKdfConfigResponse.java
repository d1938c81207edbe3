/*
 * Carries the server's reply to the GetLSKFKDFConfig request: a status code, a Base64 server
 * nonce, the ResGetLSKFKDFConfig message and a Base64 signature. Values are collected on the
 * Builder and copied into the response once by build, and the response exposes getters only. Only
 * the nonce is validated, so a missing config or signature stays null and the status code defaults
 * to 0.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class GetLskfKdfConfigResponse extends KmsHttpRpcResponse {

    /**
     * Filled from the builder's statusCode, the only field whose name differs between the two
     * classes.
     */
    private int serverErrorCode;
    private String nonceServerBase64;
    private OmkmsService.ResGetLSKFKDFConfig resGetLSKFKDFConfig;
    private String signatureBase64;

    private GetLskfKdfConfigResponse(Builder builder) {
        this.serverErrorCode = builder.statusCode;
        this.nonceServerBase64 = builder.nonceServerBase64;
        this.resGetLSKFKDFConfig = builder.resGetLSKFKDFConfig;
        this.signatureBase64 = builder.signatureBase64;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getNonceServerBase64() {
        return nonceServerBase64;
    }

    public OmkmsService.ResGetLSKFKDFConfig getResGetLSKFKDFConfig() {
        return resGetLSKFKDFConfig;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    @Override
    public AidlResponse getAidlResponse() {
        // Adds nothing to the inherited behaviour and only delegates to the superclass.
        return super.getAidlResponse();
    }

    public static class Builder {
        private int statusCode;
        private String nonceServerBase64;
        private OmkmsService.ResGetLSKFKDFConfig resGetLSKFKDFConfig;
        private String signatureBase64;

        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        /**
         * Throws InnerParameterException for a null or empty nonce, so a nonce that has been set
         * is never empty. It stays null only if this setter is never called.
         */
        public Builder setNonceServerBase64(String nonceServerBase64) {
            if (nonceServerBase64 == null || nonceServerBase64.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException(
                        "cannot get server error code ,cannot be null or empty");
            }
            this.nonceServerBase64 = nonceServerBase64;
            return this;
        }

        public Builder setResGetLSKFKDFConfig(OmkmsService.ResGetLSKFKDFConfig resGetLSKFKDFConfig) {
            this.resGetLSKFKDFConfig = resGetLSKFKDFConfig;
            return this;
        }

        public Builder setSignatureBase64(String signatureBase64) {
            this.signatureBase64 = signatureBase64;
            return this;
        }

        public GetLskfKdfConfigResponse build() {
            return new GetLskfKdfConfigResponse(this);
        }
    }
}
