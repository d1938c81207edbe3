/*
 * Carries the pieces of a CMK upload RPC, whose action is always "UploadCMK". The nested Builder
 * has no setter for the action. The builder only stores what the caller supplies: account and
 * device data, lskf2, an ECMK3, the claim, e-claim and final ReqUploadCMK messages, and the
 * encrypted claim bytes. build() does no validation, signing or encryption, so callers must
 * prepare these messages themselves. Only the action and the ReqUploadCMK are exposed; getUrl
 * passes the nonce straight to the superclass.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;

import omkmsservice.OmkmsService;

/**
 * Upload Cmk request
 */
public class KmsUploadCmkRequest extends KmsHttpRpcRequest {
    /**
     * This initializer is overwritten in the constructor by the builder's action, which has the
     * same value.
     */
    private String action = "UploadCMK";

    private OmkmsService.ReqUploadCMK reqUploadCMK;
    private OmkmsService.ReqUploadCMKEClaim reqUploadCMKEClaim;
    private OmkmsService.ReqUploadCMKClaim reqUploadCMKClaim;
    private OmkmsService.ECMK3 ecmk3;
    private OmkmsService.ResUploadCMK resUploadCMK;

    private String signature;
    private String accountId;
    private String deviceId;
    private String deviceStatus;
    private String lskf2;
    /**
     * Refers to the caller's array, not a copy, so changes the caller makes afterwards are visible
     * here.
     */
    byte[] claimEncrypted;

    /**
     * Copies every builder field except signature, so the signature field of the request is never
     * filled from the builder.
     */
    private KmsUploadCmkRequest(Builder builder) {
        this.accountId = builder.accountId;
        this.deviceId = builder.deviceId;
        this.deviceStatus = builder.deviceStatus;
        this.lskf2 = builder.lskf2;
        this.ecmk3 = builder.ecmk3;
        this.claimEncrypted = builder.claimEncrypted;
        this.reqUploadCMKClaim = builder.reqUploadCMKClaim;
        this.reqUploadCMKEClaim = builder.reqUploadCMKEClaim;
        this.reqUploadCMK = builder.reqUploadCMK;
        this.action = builder.action;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return action;
    }

    public OmkmsService.ReqUploadCMK getReqUploadCMK() {
        return reqUploadCMK;
    }

    /**
     * Unlike the re-upload request, this request builds its URL from a nonce, and passes that
     * nonce straight to KmsHttpRpcRequest.
     */
    @Override
    public String getUrl(String nonce) {
        return super.getUrl(nonce);
    }

    public static class Builder {
        private String action = "UploadCMK";
        private String accountId;
        private String deviceId;
        private String deviceStatus;
        private String lskf2;
        private OmkmsService.ECMK3 ecmk3;
        byte[] claimEncrypted;
        private String signature;
        private OmkmsService.ReqUploadCMKEClaim reqUploadCMKEClaim;
        private OmkmsService.ReqUploadCMKClaim reqUploadCMKClaim;
        private OmkmsService.ReqUploadCMK reqUploadCMK;

        public Builder() {
        }

        public Builder setClaimEncrypted(byte[] claimEncrypted) {
            this.claimEncrypted = claimEncrypted;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Always succeeds, even with no setters called; every field is then null except action.
         */
        public KmsUploadCmkRequest build() {
            return new KmsUploadCmkRequest(this);
        }

        public Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setDeviceStatus(String deviceStatus) {
            this.deviceStatus = deviceStatus;
            return this;
        }

        public Builder setEcmk3(OmkmsService.ECMK3 ecmk3) {
            this.ecmk3 = ecmk3;
            return this;
        }

        public Builder setLskf2(String lskf2) {
            this.lskf2 = lskf2;
            return this;
        }

        /**
         * This message is what getReqUploadCMK returns, so it must be set for the request to carry
         * a body.
         */
        public Builder setReqUploadCMK(OmkmsService.ReqUploadCMK reqUploadCMK) {
            this.reqUploadCMK = reqUploadCMK;
            return this;
        }

        public Builder setReqUploadCMKClaim(OmkmsService.ReqUploadCMKClaim reqUploadCMKClaim) {
            this.reqUploadCMKClaim = reqUploadCMKClaim;
            return this;
        }

        public Builder setReqUploadCMKEClaim(OmkmsService.ReqUploadCMKEClaim reqUploadCMKEClaim) {
            this.reqUploadCMKEClaim = reqUploadCMKEClaim;
            return this;
        }
    }


}
