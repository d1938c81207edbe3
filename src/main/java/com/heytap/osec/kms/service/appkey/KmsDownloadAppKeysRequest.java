/*
 * Builds the signed, encrypted request for the DownloadAppKeys action. Builder.build() puts the
 * device nonce, status, ssoid, device id and app id list into a protobuf claim and encrypts the
 * serialized claim under the certificate text. It then signs the decoded server nonce followed by
 * the same claim bytes, wraps that signature in CMS, and places the encrypted claim and packed
 * signature in ReqDownloadAppKey. A null field, bad Base64, a null signature or an exception from
 * a native call makes build() return null rather than throw, so callers must check the result.
 */
package com.heytap.osec.kms.service.appkey;

import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;

import java.util.List;

import omkmsservice.OmkmsService;

public class KmsDownloadAppKeysRequest extends KmsHttpRpcRequest {

  private static final String TAG = "KmsDownloadAppKeysRequest";
  /**
   * Copied from the Builder, which has no setter for it, so it is always "DownloadAppKeys".
   */
  private String action;
  private OmkmsService.ReqDownloadAppKey reqDownloadAppKey;

  private KmsDownloadAppKeysRequest(Builder builder) {
    this.action = builder.action;
    this.reqDownloadAppKey = builder.reqDownloadAppKey;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override public String getAction() {
    return this.action;
  }

  public OmkmsService.ReqDownloadAppKey getReqDownloadAppKey() {
    return this.reqDownloadAppKey;
  }

  public static class Builder {

    private String    action = "DownloadAppKeys";
    private String    ssoid;
    private String    deviceId;
    private String    deviceStatus;
    private String    nonceDevice;
    private String    nonceServer;
    private String    certCeString;
    private byte[]    claimEncrypted;
    private List<String> appidList;

    private byte[] signature;

    private OmkmsService.ReqDownloadAppKeyClaim reqDownloadAppKeyClaim;
    private OmkmsService.ReqDownloadAppKey reqDownloadAppKey;


    public KmsDownloadAppKeysRequest build() {
        try {
            // Generated protobuf setters reject null, so nonceDevice, deviceStatus, ssoid,
            // deviceId and appidList (and each of its entries) must all be set. Otherwise the
            // NullPointerException reaches the catch below and build() returns null.
            OmkmsService.ReqDownloadAppKeyClaim.Builder claim = OmkmsService.ReqDownloadAppKeyClaim.newBuilder();
            claim.setNonceD(this.nonceDevice)
                    .setDeviceStatus(this.deviceStatus)
                    .setSsoid(this.ssoid)
                    .setDeviceId(this.deviceId)
                    .addAllAppId(this.appidList);
            KmsLog.d(TAG, "DownloadAppKeys_request,nonce_d: " + nonceDevice + ", nonce_s:" + nonceServer);
            KmsLog.d(TAG, "DownloadAppKeys_request,device_status: " + deviceStatus);
            KmsLog.d(TAG, "DownloadAppKeys_request,ssoid: " + ssoid);
            KmsLog.d(TAG, "DownloadAppKeys_request,device_id: " + deviceId);
            KmsLog.d(TAG, "DownloadAppKeys_request,appid_list " + appidList);
            this.reqDownloadAppKeyClaim = claim.build();
            // nonceServer must be Base64 text; a null or malformed value throws here and the catch
            // turns that into a null result.
            byte[] nonceServerDecode = Base64.decode(this.nonceServer, Base64.NO_WRAP);
            // The certificate text is passed as its getBytes() bytes in the platform default
            // charset, with no Base64 decoding.
            this.claimEncrypted = OsecCryptoUtils.osecEciesEncryptWithCert(this.certCeString.getBytes(), this.reqDownloadAppKeyClaim.toByteArray());
            KmsLog.w(TAG, "DownloadAppKeys_request,claimEncrypted," + this.claimEncrypted);
            // signed data: decoded server nonce followed by the serialized claim
            byte[] data = new byte[nonceServerDecode.length + this.reqDownloadAppKeyClaim.toByteArray().length];
            // Example: a 32-byte decoded nonce and a 100-byte claim give a 132-byte buffer, with
            // the claim copied to offsets 32 through 131.
            System.arraycopy(nonceServerDecode, 0, data, 0, nonceServerDecode.length);
            System.arraycopy(this.reqDownloadAppKeyClaim.toByteArray(), 0, data, nonceServerDecode.length, this.reqDownloadAppKeyClaim.toByteArray().length);

            byte[] signatureUnCmsByte = KmsUtils.generateSignature("EcKeyPairDai", data);

            // A null raw signature is logged and turned into a null result rather than an
            // exception, the same outcome as the catch below.
            if(null == signatureUnCmsByte){
                KmsLog.ex(TAG, null, new Exception("signature is null"));
                return null;
            }

            // If packing returns null, the encodeToString and copyFrom calls that follow throw,
            // and the catch returns null.
            this.signature = OsecCryptoUtils.osecCmsSignaturePack(signatureUnCmsByte);
            Log.d("sigNature","build: " + Base64.encodeToString(signature, Base64.NO_WRAP));
            OmkmsService.ReqDownloadAppKey.Builder reqAppkey =
                OmkmsService.ReqDownloadAppKey.newBuilder();
            // ByteString.copyFrom copies the arrays, so the built message does not change if
            // claimEncrypted or signature is modified later.
            reqAppkey.setEclaim(ByteString.copyFrom(this.claimEncrypted, 0, this.claimEncrypted.length))
                .setSignature(ByteString.copyFrom(this.signature, 0, this.signature.length));
            this.reqDownloadAppKey = reqAppkey.build();
            KmsLog.d(TAG, "DownloadAppKeys_request,String base64,signature " + Base64.encodeToString(this.signature, Base64.NO_WRAP));
            KmsLog.d(TAG, "DownloadAppKeys_request,String base64 claim: " + Base64.encodeToString(this.reqDownloadAppKeyClaim.toByteArray(), Base64.NO_WRAP));
            KmsLog.d(TAG, "DownloadAppKeys_request,String base64 eclaim: " + Base64.encodeToString(this.claimEncrypted, Base64.NO_WRAP));
            return new KmsDownloadAppKeysRequest(this);
        }catch (Exception e){
            KmsLog.ex(e);
            return null;
        }
    }

    public Builder setAppidList(List<String> appidList) {
      this.appidList = appidList;
      return this;
    }

    public Builder setCertCeString(String certCeString) {
      this.certCeString = certCeString;
      return this;
    }

    public Builder setClaimEncrypted(byte[] claimEncrypted) {
      this.claimEncrypted = claimEncrypted;
      return this;
    }

    public Builder setDeviceId(String deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public Builder setDeviceStatus(String deviceStatus) {
      this.deviceStatus = deviceStatus;
      return this;
    }

    /**
     * Goes into the claim as the given string; unlike nonceServer, it is never Base64-decoded.
     */
    public Builder setNonceDevice(String nonceDevice) {
      this.nonceDevice = nonceDevice;
      return this;
    }

    /**
     * Must be Base64 text; its decoded bytes form the prefix of the data that gets signed.
     */
    public Builder setNonceServer(String nonceServer) {
      this.nonceServer = nonceServer;
      return this;
    }

    public Builder setSignature(byte[] signature) {
      this.signature = signature;
      return this;
    }

    public Builder setSsoid(String ssoid) {
      this.ssoid = ssoid;
      return this;
    }
  }
}
