/*
 * Holds the server's reply to a CMK upload: the parsed ResUploadCMK and a server error code. Both
 * are copied from the nested Builder, whose build() does no validation.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsUploadCmkResponse extends KmsHttpRpcResponse {
    /**
     * Package-private rather than private, so other classes in this package can read it directly.
     */
    OmkmsService.ResUploadCMK resUploadCMK;
    /**
     * Stays 0 when setServerErrorCode is never called, so 0 cannot be told apart from an unset
     * code.
     */
    private int serverErrorCode;

    private KmsUploadCmkResponse(Builder builder) {
        this.resUploadCMK = builder.resUploadCMK;
        this.serverErrorCode = builder.serverErrorCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public OmkmsService.ResUploadCMK getResUploadCMK() {
        return resUploadCMK;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public static class Builder {
        OmkmsService.ResUploadCMK resUploadCMK;
        private int serverErrorCode;

        public Builder() {
        }

        public KmsUploadCmkResponse build() {
            return new KmsUploadCmkResponse(this);
        }

        public Builder setResUploadCMK(OmkmsService.ResUploadCMK resUploadCMK) {
            this.resUploadCMK = resUploadCMK;
            return this;
        }

        public Builder setServerErrorCode(int serverErrorCode) {
            this.serverErrorCode = serverErrorCode;
            return this;
        }
    }
}
