/*
 * Wraps a caller-built ReqUploadAppKeys message for the UploadAppKeys action. The Builder only
 * stores that message and build() does no checking, so a request built without calling the setter
 * carries a null message.
 */
package com.heytap.osec.kms.service.appkey;

import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;

import omkmsservice.OmkmsService;

public class KmsUploadAppKeysRequest extends KmsHttpRpcRequest {

  private OmkmsService.ReqUploadAppKeys reqUploadAppKeys;

  private KmsUploadAppKeysRequest(Builder builder) {
    this.reqUploadAppKeys = builder.reqUploadAppKeys;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * The action is a literal here rather than a builder field, so it cannot be changed.
   */
  @Override public String getAction() {
    return "UploadAppKeys";
  }

  public OmkmsService.ReqUploadAppKeys getReqUploadAppKeys() {
    return this.reqUploadAppKeys;
  }

  public static class Builder {

    private OmkmsService.ReqUploadAppKeys reqUploadAppKeys;

    public KmsUploadAppKeysRequest build() {
      return new KmsUploadAppKeysRequest(this);
    }

    public Builder setReqUploadAppKey(
        OmkmsService.ReqUploadAppKeys reqUploadAppKeys) {
      this.reqUploadAppKeys = reqUploadAppKeys;
      return this;
    }
  }
}
