/*
 * Result of the device-list initialization step: the parsed ResGetDeviceListInit message, a server
 * error code and message, and the server nonce as Base64 text. The builder collects the values,
 * and build() reads the nonce from the message's getNonceS() before passing the builder to the
 * constructor.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;

import omkmsservice.OmkmsService;

/**
 * 获取设备列表
 * @see KmsGetDeviceListInitResponse#getNonceServerBase64()
 */
public class KmsGetDeviceListInitResponse extends KmsHttpRpcResponse {

    private String nonceServerBase64;
    private int errorCodeServer;
    private String errorMessage;
    private OmkmsService.ResGetDeviceListInit resGetDeviceListInit;


    public static Builder  newBuilder(){
     return new  Builder();
    }

    /**
     * Public, so an object can also be made directly from a builder; used that way the nonce is
     * whatever the builder holds, without the getNonceS() step in build().
     */
    public KmsGetDeviceListInitResponse(Builder builder){
        this.resGetDeviceListInit=builder.resGetDeviceListInit;
        this.errorCodeServer=builder.errorCode;
        this.errorMessage=builder.errorMessage;
        this.nonceServerBase64=builder.nonceServerBase64;
    }


    /**
     * Delegates to the base class; the builder has no AidlResponse setter, so this is null until
     * setAidlResponse is called on the built object.
     */
    @Override
    public AidlResponse getAidlResponse() {
        return super.getAidlResponse();
    }

    public int getErrorCodeServer() {
        return errorCodeServer;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getNonceServerBase64() {
        return nonceServerBase64;
    }

    public OmkmsService.ResGetDeviceListInit getResGetDeviceListInit() {
        return resGetDeviceListInit;
    }


    public static class Builder{
        private OmkmsService.ResGetDeviceListInit resGetDeviceListInit;
        private int errorCode;
        private String errorMessage;
        private String nonceServerBase64;
        public Builder setResGetDeviceListInit(OmkmsService.ResGetDeviceListInit resGetDeviceListInit){
             this.resGetDeviceListInit=resGetDeviceListInit;
             return this;}

        /**
         * setResGetDeviceListInit must be called first: the nonce is read from that message here,
         * replacing any value given to setNonceServerBase64, and a null message throws
         * NullPointerException.
         */
        public KmsGetDeviceListInitResponse build(){
            nonceServerBase64=resGetDeviceListInit.getNonceS();
            return  new KmsGetDeviceListInitResponse(this);}

        public Builder setErrorCode(int code){
            this.errorCode=code;
            return  this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage=errorMessage;
           return  this;
        }


        public Builder setNonceServerBase64(String  nonceServerBase64){
            this.nonceServerBase64=nonceServerBase64;
            return this;
        }



    }


}
