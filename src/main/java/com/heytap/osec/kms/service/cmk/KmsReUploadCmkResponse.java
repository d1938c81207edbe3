/*
 * Holds the outcome of a CMK re-upload call: the parsed ResReUploadCMK, an HTTP-level status code,
 * a result string and an error message. Instances come only from Builder.build(), which copies the
 * builder's fields. The result comes from the protobuf when one is present.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsReUploadCmkResponse extends KmsHttpRpcResponse {
    private OmkmsService.ResReUploadCMK resReUploadCMK;
    private String result;
    /**
     * Stays 0 when the builder's setResponseStatusCode is never called.
     */
    private int responseStatusCode;
    private String errorMassage;

    private KmsReUploadCmkResponse(Builder builder) {
        this.resReUploadCMK = builder.resReUploadCMK;
        this.responseStatusCode = builder.responseStatusCode;
        // The protobuf's result wins over setResult. If both are set, the string from getResult()
        // is kept and the builder's result is ignored; it is used only when no protobuf was
        // supplied.
        this.result = builder.resReUploadCMK != null ? builder.resReUploadCMK.getResult() : builder.result;
        this.errorMassage = builder.errorMassage;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getErrorMassage() {
        return errorMassage;
    }

    public OmkmsService.ResReUploadCMK getResReUploadCMK() {
        return resReUploadCMK;
    }

    public int getResponseStatusCode() {
        return responseStatusCode;
    }

    public String getResult() {
        return result;
    }

    /**
     * Setters may be called in any order; build() does no validation and always returns a new
     * response.
     */
    public static class Builder {
        private OmkmsService.ResReUploadCMK resReUploadCMK;
        private String result;
        private String errorMassage;
        private int responseStatusCode;

        public Builder() {
        }

        public KmsReUploadCmkResponse build() {
            return new KmsReUploadCmkResponse(this);
        }

        public Builder setErrorMassage(String errorMassage) {
            this.errorMassage = errorMassage;
            return this;
        }

        public Builder setResReUploadCMK(OmkmsService.ResReUploadCMK resReUploadCMK) {
            this.resReUploadCMK = resReUploadCMK;
            return this;
        }

        public Builder setResponseStatusCode(int responseStatusCode) {
            this.responseStatusCode = responseStatusCode;
            return this;
        }

        public Builder setResult(String result) {
            this.result = result;
            return this;
        }
    }
}
