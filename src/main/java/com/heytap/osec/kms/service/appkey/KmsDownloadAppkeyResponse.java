/*
 * Carries the outcome of a DownloadAppKeys call: an int error code from the server and the
 * ResDownloadAppKey message. The class has no setters, so its values come only from the Builder,
 * which performs no checks; an unset field reads as 0 or null.
 */
package com.heytap.osec.kms.service.appkey;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsDownloadAppkeyResponse extends KmsHttpRpcResponse {
    private OmkmsService.ResDownloadAppKey resDownloadAppKey;

    /**
     * Stored as given; nothing in this class maps it to a meaning or treats 0 as success.
     */
    private int errorCodeServer;

    private KmsDownloadAppkeyResponse(Builder builder) {
        this.errorCodeServer = builder.errorCodeServer;
        this.resDownloadAppKey = builder.resDownloadAppKey;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getErrorCodeServer() {
        return errorCodeServer;
    }

    public OmkmsService.ResDownloadAppKey getResDownloadAppKey() {
        return resDownloadAppKey;
    }

    public static class Builder {

        private int errorCodeServer;
        private OmkmsService.ResDownloadAppKey resDownloadAppKey;

        public KmsDownloadAppkeyResponse build() {
            return new KmsDownloadAppkeyResponse(this);
        }

        public Builder setErrorCodeServer(int errorCodeServer) {
            this.errorCodeServer = errorCodeServer;
            return this;
        }

        public Builder setResDownloadAppKey(OmkmsService.ResDownloadAppKey resDownloadAppKey) {
            this.resDownloadAppKey = resDownloadAppKey;
            return this;
        }
    }
}
