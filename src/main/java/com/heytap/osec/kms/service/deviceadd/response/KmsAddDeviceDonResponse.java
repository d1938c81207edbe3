/*
 * Carries the result of the final add-device step: the server error code and result string, the
 * AidlResponse to hand back, and the parsed ResAddDeviceDone message. Instances are made through
 * newBuilder(), chained setters and build(), which passes the builder to the private constructor
 * to copy all four values; the class adds no setters of its own.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.exception.KmsArgumentException;

import omkmsservice.OmkmsService;

public class KmsAddDeviceDonResponse extends KmsHttpRpcResponse {
    private  final int errorCodeServer;
    private String resultServer;
    private AidlResponse aidlResponse;

    private OmkmsService.ResAddDeviceDone resAddDeviceDone;

    public static  Builder newBuilder(){
        return new Builder();
    }



    /**
     * Returns the value given to the builder, held in this class's own field, so calling the
     * inherited setAidlResponse does not change what this returns.
     */
    @Override
    public AidlResponse getAidlResponse() {
        return aidlResponse;
    }

    public int getErrorCodeServer() {
        return errorCodeServer;
    }

    public OmkmsService.ResAddDeviceDone getResAddDeviceDone() {
        return resAddDeviceDone;
    }

    public String getResultServer() {
        return resultServer;
    }

    private KmsAddDeviceDonResponse(Builder builder){
        this.errorCodeServer=builder.errorCodeServer;
        this.resultServer=builder.resultServer;
        this.aidlResponse=builder.aidlResponse;
        this.resAddDeviceDone=builder.resAddDeviceDone;
    }

    public static class Builder{
        private int errorCodeServer;
        private String resultServer;
        private AidlResponse aidlResponse;

        private OmkmsService.ResAddDeviceDone resAddDeviceDone;


        public Builder setErrorCodeServer(int errorCodeServer){
            this.errorCodeServer=errorCodeServer;
            return  this;
        }

        public Builder setResultServer(String resultServer) {
            this.resultServer=resultServer;
            return  this;
        }

        public Builder setAidlResponse(AidlResponse aidlResponse) {
            this.aidlResponse=aidlResponse;
            return  this;
        }

        /**
         * Rejects a null message with InnerParameterException, so an object built after a
         * successful call holds a non-null ResAddDeviceDone; if this setter is never called the
         * field stays null.
         */
        public Builder setResAddDeviceDone(OmkmsService.ResAddDeviceDone resAddDeviceDone) {
          if (resAddDeviceDone==null)
              throw  new KmsArgumentException.InnerParameterException("resAddDeviceDone");
            this.resAddDeviceDone=resAddDeviceDone;
            return  this;
        }



        public KmsAddDeviceDonResponse build(){
            return new KmsAddDeviceDonResponse(this);
        }

    }

}
