/*
 * Holds the result of the add-device certificate request: the parsed ResAddDeviceReqCert and
 * ResAddDeviceReqCertClaim messages, the server's signature bytes, the hash method name and the
 * server error code, plus an AidlResponse. It is built through newBuilder(), chained setters and
 * build(), and the private constructor copies every builder field across. After that the class
 * itself offers only setResAddDeviceReqCertClaim for changing the object.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.exception.KmsArgumentException;

import omkmsservice.OmkmsService;

/**
 * 获取证书  Response
 */
public class KmsAddDeviceReqCertResponse extends KmsHttpRpcResponse {




    private OmkmsService.ResAddDeviceReqCert resAddDeviceReqCert;
    /**
     * The constructor overwrites this initializer with the builder's value, so a built object gets
     * the builder's default of SHA-256 unless setHashMethod was called.
     */
    private String hashMethod = "SHA-256";
    /**
     * 远程服务器签名
     */
    private byte[] signatureBase64Server;

    /**
     * 服务器返回的错误码
     */
    private int serverErrorCode;

    private AidlResponse aidlResponse;

    private OmkmsService.ResAddDeviceReqCertClaim resAddDeviceReqCertClaim;

    /**
     * Reads the same field as getResAddDeviceReqCertClaim, so both return the claim set in the
     * builder or replaced later.
     */
    public OmkmsService.ResAddDeviceReqCertClaim getClaim() {
        return resAddDeviceReqCertClaim;
    }

    /**
     * 签发证书方法
     */
    public String getHashMethod() {
        return hashMethod;
    }

    public OmkmsService.ResAddDeviceReqCert getResAddDeviceReqCert() {
        return resAddDeviceReqCert;
    }

    public OmkmsService.ResAddDeviceReqCertClaim getResAddDeviceReqCertClaim() {
        return resAddDeviceReqCertClaim;
    }

    public int getServerErrorCode() {
        return serverErrorCode;
    }

    public byte[] getSignatureBase64Server() {
        return signatureBase64Server;
    }

    public void setResAddDeviceReqCertClaim(OmkmsService.ResAddDeviceReqCertClaim resAddDeviceReqCertClaim) {
        this.resAddDeviceReqCertClaim = resAddDeviceReqCertClaim;
    }

    /**
     * Returns the builder-supplied value from this class's own field, so the inherited
     * setAidlResponse does not change what this returns.
     */
    @Override
    public AidlResponse getAidlResponse() {
        return aidlResponse;
    }

    private KmsAddDeviceReqCertResponse(Builder builder){
        // The builder's statusCode becomes serverErrorCode, so the value passed to the builder's
        // setStatusCode is what getServerErrorCode later returns.
        this.serverErrorCode=builder.statusCode;
        this.aidlResponse=builder.aidlResponse;
        this.signatureBase64Server=builder.signatureBase64Server;
        this.hashMethod=builder.hashMethod;
        this.resAddDeviceReqCert=builder.resAddDeviceReqCert;
        this.resAddDeviceReqCertClaim=builder.resAddDeviceReqCertClaim;
    }

    public static  Builder newBuilder(){
        return  new  Builder();
    }

    public static class Builder{
        private int statusCode;
        private AidlResponse aidlResponse;
        /**
         * 远程服务器签名
         */
        private byte[] signatureBase64Server;
        private String hashMethod = "SHA-256";

        private OmkmsService.ResAddDeviceReqCert resAddDeviceReqCert;

        private OmkmsService.ResAddDeviceReqCertClaim resAddDeviceReqCertClaim;

        public Builder setStatusCode(int errorCode){
            this.statusCode=errorCode;
            return  this;
        }

        public Builder setAidlResponse(AidlResponse aidlResponse) {
            // A null value is rejected with InnerParameterException; if this setter is never
            // called, the built object's AidlResponse is null.
            if(aidlResponse==null)
                throw  new KmsArgumentException.InnerParameterException("Inner error,aidl response cannot be null");
           this.aidlResponse=aidlResponse;
           return  this;
        }


        /**
         * 签发证书方法  默认SHA-256
         * @param hashMethod
         */
        public Builder setHashMethod(String  hashMethod) {
            this.hashMethod=hashMethod;
            return  this;
        }

        public Builder setResAddDeviceReqCert(OmkmsService.ResAddDeviceReqCert reqCert) {
            resAddDeviceReqCert=reqCert;
            return  this;
        }

        public Builder setResAddDeviceReqCertClaim(OmkmsService.ResAddDeviceReqCertClaim resAddDeviceReqCertClaim) {
            this.resAddDeviceReqCertClaim=resAddDeviceReqCertClaim;
            return  this;
        }


        public Builder setSignatureBase64Server(byte[] signatureBase64Server) {
            this.signatureBase64Server=signatureBase64Server;
            return  this;
        }



        public KmsAddDeviceReqCertResponse build(){
            return  new KmsAddDeviceReqCertResponse(this);
        }

        }

}
