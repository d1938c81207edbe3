/*
 * Carries the outcome of a HandleAppKeyInit call: the server error code, a nonce string and the
 * ResHandleAppKeyInit message. Values normally come from the Builder, which copies them without
 * checks. The public no-arg constructor instead leaves the code at 0 and both references null.
 */
package com.heytap.osec.kms.service.appkey;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsHandleAppKeyInitResponse extends KmsHttpRpcResponse {

    private int serverErrorCode;

    /**
     * Unlike the other fields, this one is package-private, so same-package code can read or
     * assign it without going through the getter or the Builder. The Builder's copy of it is
     * package-private too.
     */
    String nonceServiceHandleAppKeyInit;

    private OmkmsService.ResHandleAppKeyInit resHandleAppKeyInit;

    public KmsHandleAppKeyInitResponse() {
    }

    /**
     * Reads the Builder's fields once, so later changes to the Builder do not affect a response
     * that is already built.
     */
    private KmsHandleAppKeyInitResponse(Builder builder) {
        serverErrorCode = builder.serverErrorCode;
        this.nonceServiceHandleAppKeyInit = builder.nonceServiceHandleAppKeyInit;
        this.resHandleAppKeyInit = builder.resHandleAppKeyInit;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public String getNonceServiceHandleAppKeyInit() {
        return nonceServiceHandleAppKeyInit;
    }

    public OmkmsService.ResHandleAppKeyInit getResHandleAppKeyInit() {
        return resHandleAppKeyInit;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int serverErrorCode;
        String nonceServiceHandleAppKeyInit;
        private OmkmsService.ResHandleAppKeyInit resHandleAppKeyInit;

        public KmsHandleAppKeyInitResponse build() {
            return new KmsHandleAppKeyInitResponse(this);
        }

        public Builder setServerErrorCode(int serverErrorCode) {
            this.serverErrorCode = serverErrorCode;
            return this;
        }

        public Builder setNonceServiceHandleAppKeyInit(String nonceServiceHandleAppKeyInit) {
            this.nonceServiceHandleAppKeyInit = nonceServiceHandleAppKeyInit;
            return this;
        }

        public Builder setResHandleAppKeyInit(OmkmsService.ResHandleAppKeyInit resHandleAppKeyInit) {
            this.resHandleAppKeyInit = resHandleAppKeyInit;
            return this;
        }
    }



}
