/*
 * Builds the encrypted request for the HandleAppKeyInit action. Builder.build() puts only deviceId
 * and ssoid into a protobuf claim, encrypts the serialized claim under the certificate text and
 * places the ciphertext in ReqHandleAppKeyInit, with no signature added. Unlike the download
 * request builder, this one reports failures by throwing exceptions instead of returning null.
 */
package com.heytap.osec.kms.service.appkey;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.utils.KmsLog;

import omkmsservice.OmkmsService;

public class KmsHandleAppKeyInitRequest extends KmsHttpRpcRequest {
    private static final String TAG = "KmsHandleAppKeyInitRequest";
    private String deviceId;// 设备ID
    private String ssoid;
    private String clienIp;
    private String appPackage;
    private String action;
    private String eccCertCeString;

    /**
     * Holds the message produced by build(). It is package-private, so code in the same package
     * can read or replace it directly.
     */
    OmkmsService.ReqHandleAppKeyInit reqHandleAppKeyInit; // 根据proto生成的java文件

    private KmsHandleAppKeyInitRequest(KmsHandleAppKeyInitRequest.Builder builder) {
        this.deviceId = builder.deviceId;
        this.ssoid = builder.ssoid;
        this.clienIp = builder.clienIp;
        this.appPackage = builder.appPackage;
        this.action = builder.action;
        this.reqHandleAppKeyInit = builder.reqHandleAppKeyInit;
        this.eccCertCeString = builder.eccCertCeString;
    }



    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getAction() {
        return this.action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSsoid() {
        return ssoid;
    }

    public String getClienIp() {
        return clienIp;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public OmkmsService.ReqHandleAppKeyInit getReqHandleAppKeyInit() {
        return reqHandleAppKeyInit;
    }

    public static class Builder {
        /**
         * The Builder has no setter for action, so every request built here carries
         * "HandleAppKeyInit".
         */
        private String    action = "HandleAppKeyInit";
        private String    deviceId;// 设备ID
        private String    ssoid;
        private String    clienIp;
        private String    appPackage;
        private String eccCertCeString;
        private OmkmsService.ReqHandleAppKeyInit reqHandleAppKeyInit;
        private byte[] claimEncrypt;

        public KmsHandleAppKeyInitRequest.Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public KmsHandleAppKeyInitRequest.Builder setSsoid(String ssoid) {
            // TextUtils.isEmpty is true for both null and "", so either one fails immediately at
            // set time; a whitespace-only ssoid still passes.
            if (TextUtils.isEmpty(ssoid))
                throw new IllegalArgumentException("ssoid must not be null or empty");
            this.ssoid = ssoid;
            return this;
        }

        public KmsHandleAppKeyInitRequest.Builder setClienIp(String clienIp) {
            this.clienIp = clienIp;
            return this;
        }

        public KmsHandleAppKeyInitRequest.Builder setAppPackage(String appPackage) {
            this.appPackage = appPackage;
            return this;
        }

        public KmsHandleAppKeyInitRequest.Builder setEccCertCeString(String eccCertCeString) {
            this.eccCertCeString = eccCertCeString;
            return this;
        }

        public KmsHandleAppKeyInitRequest.Builder setReqHandleAppKeyInit(OmkmsService.ReqHandleAppKeyInit reqHandleAppKeyInit) {
            this.reqHandleAppKeyInit = reqHandleAppKeyInit;
            return this;
        }

        /**
         * Order matters: the claim is built and serialized before the certificate is checked. A
         * missing deviceId or ssoid therefore surfaces as a NullPointerException from the protobuf
         * setters rather than as a KmsArgumentException.
         */
        public KmsHandleAppKeyInitRequest build() {
            OmkmsService.ReqHandleAppKeyInitClaim.Builder claim =
                    OmkmsService.ReqHandleAppKeyInitClaim.newBuilder();
            claim.setDeviceId(this.deviceId).setSsoid(this.ssoid);
            OmkmsService.ReqHandleAppKeyInitClaim claimReq = claim.build();
            // clienIp and appPackage are kept on the request object but never enter the claim.
            KmsLog.d(TAG, "HandleAppKeyInit_request,device_id: " + this.deviceId);
            KmsLog.d(TAG, "HandleAppKeyInit_request,ssoid: " + this.ssoid);
            KmsLog.d(TAG, "HandleAppKeyInit_request,clientIP and appPackage is null");

            // Null and empty certificate strings get different messages but the same exception
            // type.
            if (this.eccCertCeString == null)
                throw new KmsArgumentException.InnerParameterException("eccCertCe cannot be null");
            else if (this.eccCertCeString.isEmpty())
                throw new KmsArgumentException.InnerParameterException("eccCertCe cannot be empty");
            else {
                // The certificate text is passed as its getBytes() bytes in the platform default
                // charset. A null result from the native call is treated as an encryption failure
                // below.
                this.claimEncrypt =
                        OsecCryptoUtils.osecEciesEncryptWithCert(
                                this.eccCertCeString.getBytes(),claimReq.toByteArray());
                if (null == this.claimEncrypt)
                    throw new KmsArgumentException.InnerParameterException("encrypt claim fail.");

                OmkmsService.ReqHandleAppKeyInit.Builder reqHandleAppKeyInitBuilder = OmkmsService.ReqHandleAppKeyInit.newBuilder();
                // copyFrom copies the ciphertext, so the message is independent of the
                // claimEncrypt array.
                reqHandleAppKeyInitBuilder.setEclaim(ByteString.copyFrom(claimEncrypt, 0, claimEncrypt.length));
                this.reqHandleAppKeyInit = reqHandleAppKeyInitBuilder.build();

                // The constructor copies every builder field, including the certificate string and
                // the newly built message.
                return new KmsHandleAppKeyInitRequest(this);
            }
        }
    }
}
