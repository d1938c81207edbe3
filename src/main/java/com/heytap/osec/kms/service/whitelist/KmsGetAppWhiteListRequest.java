/*
 * Request for the GetAppWhiteList RPC, whose only payload is a Base64 device nonce; instances come
 * only from Builder because the constructor is private.
 */
package com.heytap.osec.kms.service.whitelist;

import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;

public class KmsGetAppWhiteListRequest extends KmsHttpRpcRequest {
    private String mNonceD;

    private KmsGetAppWhiteListRequest(Builder builder) {
        super();
        this.mNonceD = builder.mNonceD;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAction() {
        return "GetAppWhiteList";
    }

    public String getNonceD() {
        return mNonceD;
    }

    public static class Builder {
        private String mNonceD;

        /**
         * Checks nothing itself: if the setter was never called, the request carries a null nonce.
         */
        public KmsGetAppWhiteListRequest build() {
            return new KmsGetAppWhiteListRequest(this);
        }

        /**
         * Null or empty input throws before any state changes, so a failed call keeps any nonce
         * set earlier.
         */
        public Builder setNonceDeviceBase64(String nonceDeviceBase64) {
            if (nonceDeviceBase64 == null || nonceDeviceBase64.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("nonceDeviceBase64 cannot be null or empty");
            }
            this.mNonceD = nonceDeviceBase64;
            return this;
        }
    }
}
