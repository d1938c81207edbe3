/*
 * Holds an UploadAppKey request. build() copies the builder's fields without validation and,
 * unlike the other request builders, does not assemble the protobuf message from them.
 * getReqUploadAppKey returns only what the caller passed to setReqUploadAppKey, or null if nothing
 * was passed. The request exposes just the action and that message through getters.
 */
package com.heytap.osec.kms.service.appkey;

import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;

import omkmsservice.OmkmsService;

public class KmsUploadAppKeyRequest extends KmsHttpRpcRequest {
    private String appId;
    private int version;
    /**
     * Package-private, so code in the same package can read this field directly; the request has
     * no getter for it.
     */
    byte[] appKey2Encrypted;
    private String deviceStatus;
    private String deviceId;// 设备ID
    private String ssoid;
    private byte[] appKey;
    private OmkmsService.ReqUploadAppKey reqUploadAppKey; // 根据proto生成的java文件
    private String action;

    private KmsUploadAppKeyRequest(Builder builder) {
        this.appId = builder.appId;
        this.version = builder.version;
        this.appKey2Encrypted = builder.appKey2Encrypted;
        this.deviceStatus = builder.deviceStatus;
        this.deviceId = builder.deviceId;
        this.ssoid = builder.ssoid;
        this.appKey = builder.appKey;
        this.reqUploadAppKey = builder.reqUploadAppKey;
        this.action = builder.action;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return this.action;
    }

    public OmkmsService.ReqUploadAppKey getReqUploadAppKey() {
        return reqUploadAppKey;
    }

    public static class Builder {
        /**
         * The Builder has no setter for action, so every request reports "UploadAppKey".
         */
        private String action = "UploadAppKey";
        private String    appId;
        private int    version;
        byte[] appKey2Encrypted;
        private String    deviceStatus;
        private String    deviceId;// 设备ID
        private String    ssoid;
        private byte[] appKey;
        private OmkmsService.ReqUploadAppKey reqUploadAppKey; // 根据proto生成的java文件

        /**
         * No field is required. A Builder with nothing set yields a request whose message and
         * strings are null and whose version is 0.
         */
        public KmsUploadAppKeyRequest build() {
            return new KmsUploadAppKeyRequest(this);
        }
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setAppKey2Encrypted(byte[] appKey2Encrypted) {
            this.appKey2Encrypted = appKey2Encrypted;
            return this;
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public byte[] getAppKey2Encrypted() {
            return appKey2Encrypted;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setSsoid(String ssoid) {
            this.ssoid = ssoid;
            return this;
        }

        public Builder setDeviceStatus(String deviceStatus) {
            this.deviceStatus = deviceStatus;
            return this;
        }

        public Builder setReqUploadAppKey(OmkmsService.ReqUploadAppKey reqUploadAppKey) {
            this.reqUploadAppKey = reqUploadAppKey;
            return this;
        }

        /**
         * Keeps the caller's array reference, so later changes to that array show through in the
         * built request.
         */
        public Builder setAppKey(byte[] appKey) {
            this.appKey = appKey;
            return this;
        }
    }
}
