/*
 * Carries the outcome of an UploadAppKey call: an int server error code and the ResUploadAppKey
 * message. The class has no setters; its values are copied once from the Builder, which checks
 * nothing, so unset fields read as 0 or null.
 */
package com.heytap.osec.kms.service.appkey;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsUploadAppKeyResponse extends KmsHttpRpcResponse {
    private OmkmsService.ResUploadAppKey resUploadAppKey;

    /**
     * Kept as the raw int from the Builder; this class gives no meaning to any particular value.
     */
    private int errorCodeServer;

    private KmsUploadAppKeyResponse(Builder builder) {
        this.errorCodeServer = builder.errorCodeServer;
        this.resUploadAppKey = builder.resUploadAppKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getErrorCodeServer() {
        return errorCodeServer;
    }

    public OmkmsService.ResUploadAppKey getResUploadAppKey() {
        return resUploadAppKey;
    }

    public static class Builder {
        private int errorCodeServer;
        private OmkmsService.ResUploadAppKey resUploadAppKey;

        public KmsUploadAppKeyResponse build() {
            return new KmsUploadAppKeyResponse(this);
        }

        public Builder setErrorCodeServer(int errorCodeServer) {
            this.errorCodeServer = errorCodeServer;
            return this;
        }

        public Builder setResUploadAppKey(OmkmsService.ResUploadAppKey resUploadAppKey) {
            this.resUploadAppKey = resUploadAppKey;
            return this;
        }
    }
}
