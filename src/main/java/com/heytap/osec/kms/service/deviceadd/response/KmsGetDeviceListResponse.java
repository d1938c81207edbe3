/*
 * Carries the result of the device-list request: the device id list, the encrypted claim bytes,
 * two signature strings, a server error code, an AidlResponse, and the parsed ResGetDeviceList and
 * ResGetDeviceListClaim messages. It is made through newBuilder(), the builder's setters and
 * build(). The private constructor copies all eight builder fields, and the class adds no setters
 * of its own.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.exception.KmsArgumentException;

import java.util.List;

import omkmsservice.OmkmsService;

public class KmsGetDeviceListResponse extends  KmsHttpRpcResponse{
    private  List<String> deviceIdList;
    private  byte[] claimEncrypted;
    private String signatureBase64;
    private String signatureDeBase64;
    private int serverErroCode;
    private AidlResponse aidlResponse;

    private OmkmsService.ResGetDeviceList resGetDeviceList;

    private OmkmsService.ResGetDeviceListClaim resGetDeviceListClaim;

    public static Builder newBuilder(){
         return new Builder();
    }

    public OmkmsService.ResGetDeviceListClaim getResGetDeviceListClaim() {
        return resGetDeviceListClaim;
    }

    /**
     * Returns the builder-supplied value from this class's own field, so the inherited
     * setAidlResponse does not change what this returns.
     */
    @Override
    public AidlResponse getAidlResponse() {
        return aidlResponse;
    }

    /**
     * Returns the same array reference that was given to the builder, so changes a caller makes to
     * its bytes are seen by later readers.
     */
    public byte[] getClaimEncrypted() {
        return claimEncrypted;
    }

    /**
     * Returns the list reference given to the builder, so the built object shares that list with
     * whoever supplied it.
     */
    public List<String> getDeviceIdList() {
        return deviceIdList;
    }

    public OmkmsService.ResGetDeviceList getResGetDeviceList() {
        return resGetDeviceList;
    }

    public int getServerErroCode() {
        return serverErroCode;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public String getSignatureDeBase64() {
        return signatureDeBase64;
    }

    public static class Builder{
       private List<String> deviceIdList;
       private byte[] claimEncrypted;
       private String signatureBase64;
       private String signatureDeBase64;
       private int serverErroCode;
       private AidlResponse aidlResponse;


       private OmkmsService.ResGetDeviceList resGetDeviceList;

       private OmkmsService.ResGetDeviceListClaim resGetDeviceListClaim;

        public Builder setAidlResponse(AidlResponse aidlResponse) {
            this.aidlResponse=aidlResponse;
            return this;
        }

        public Builder setClaimEncrypted(byte[] claimEncrypted) {
            this.claimEncrypted=claimEncrypted;
            return this;
        }

        /**
         * Unlike most of the builder's setters this returns void, so it must be called as a
         * separate statement rather than in a chain; a null message is rejected with
         * InnerParameterException.
         */
        public void setResGetDeviceList(OmkmsService.ResGetDeviceList resGetDeviceList) {
            if(resGetDeviceList==null)
                throw new KmsArgumentException.InnerParameterException("Server response null resGetDeviceList");
            this.resGetDeviceList=resGetDeviceList;
        }

        /**
         * Also returns void and cannot be chained; the string is stored as given.
         */
        public void setSignatureDeBase64(String signatureDeBase64) {
            this.signatureDeBase64=signatureDeBase64;
        }

        public Builder setDeviceIdList(List<String> deviceIdList) {
            this.deviceIdList=deviceIdList;
            return  this;
        }


        public KmsGetDeviceListResponse build(){
            return  new KmsGetDeviceListResponse(this);
        }

        public  Builder setSignatureBase64(String signatureBase64) {
             this.signatureBase64=signatureBase64;
             return this;
        }

        /**
         * Stored as serverErroCode, which getServerErroCode returns after build().
         */
        public  Builder setServerErrorCode(int serverErrorCode){
          this.serverErroCode=serverErrorCode;
          return  this;
        }
    }


    private KmsGetDeviceListResponse(Builder builder){
        this.deviceIdList=builder.deviceIdList;
        this.claimEncrypted=builder.claimEncrypted;
        this.signatureBase64=builder.signatureBase64;
        this.signatureDeBase64=builder.signatureDeBase64;
        this.serverErroCode=builder.serverErroCode;
        this.aidlResponse=builder.aidlResponse;
        this.resGetDeviceList=builder.resGetDeviceList;
        this.resGetDeviceListClaim=builder.resGetDeviceListClaim;
    }
}
