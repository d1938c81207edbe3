/*
 * Holds the result of an app-key upload call. A caller fills a Builder with the server error code
 * and the ResUploadAppKeys message, calls build, and reads the values back through the getters.
 * The claim inside the message is parsed only when getResUploadAppKeysResult is called, so a
 * malformed payload shows up there and not at build time.
 */
package com.heytap.osec.kms.service.appkey;

import com.google.protobuf.InvalidProtocolBufferException;
import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import java.util.List;

import omkmsservice.OmkmsService;

public class KmsUploadAppKeysResponse extends KmsHttpRpcResponse {
    private OmkmsService.ResUploadAppKeys resUploadAppKeys;
    /**
     * Stays 0 when setErrorCodeServer is never called on the builder.
     */
    private int errorCodeServer;

    private KmsUploadAppKeysResponse(Builder builder) {
        this.errorCodeServer = builder.errorCodeServer;
        this.resUploadAppKeys = builder.resUploadAppKeys;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getErrorCodeServer() {
        return this.errorCodeServer;
    }

    public OmkmsService.ResUploadAppKeys getResUploadAppKeys() {
        return this.resUploadAppKeys;
    }

    /**
     * Parses the claim bytes as a ResUploadAppKeysClaim on every call. resUploadAppKeys must have
     * been set first, and InvalidProtocolBufferException is thrown when those bytes are not a
     * valid claim.
     */
    public List<OmkmsService.UploadAppKeyResult> getResUploadAppKeysResult() throws InvalidProtocolBufferException {
        return OmkmsService.ResUploadAppKeysClaim.parseFrom(this.resUploadAppKeys.getClaim()).getUploadResultsList();
    }

    public static class Builder {
        private OmkmsService.ResUploadAppKeys resUploadAppKeys;
        private int errorCodeServer;

        public Builder setResUploadAppKeys(OmkmsService.ResUploadAppKeys resUploadAppKeys) {
            this.resUploadAppKeys = resUploadAppKeys;
            return this;
        }

        public Builder setErrorCodeServer(int errorCodeServer) {
            this.errorCodeServer = errorCodeServer;
            return this;
        }

        public KmsUploadAppKeysResponse build() {
            return new KmsUploadAppKeysResponse(this);
        }
    }
}
