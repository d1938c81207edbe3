/*
 * Builds the request for the "GetDeviceListInit" call. The builder rejects a null or empty ssoid
 * or device id as each is set. build() packs the two values into a ReqGetDeviceListInit message,
 * using ssoid as the account id, logs both, and passes itself to the constructor. The constructor
 * copies the builder's fields, and both URL methods just return the superclass result.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.utils.KmsLog;

import omkmsservice.OmkmsService;

public class KmsGetDeviceListInitRequest extends KmsHttpRpcRequest {
    private static final String TAG = "KmsGetDeviceListInitRequest";

    private final OmkmsService.ReqGetDeviceListInit reqGetDeviceListInit;
    private final String ssoid;
    private final String deviceId;
    private String action;


    /**
     * Both overloads add nothing to the superclass URL logic.
     */
    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getUrl(String host) {

        return super.getUrl(host);
    }

    /**
     * Public, unlike the other requests here. A builder that skipped build() gives a request whose
     * message is whatever was last set on it, possibly null.
     */
    public KmsGetDeviceListInitRequest(Builder builder) {
        this.ssoid = builder.ssoid;
        this.deviceId = builder.deviceId;
        this.action = builder.action;
        this.reqGetDeviceListInit = builder.reqGetDeviceListInit;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return action;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public OmkmsService.ReqGetDeviceListInit getReqGetDeviceListInit() {
        return reqGetDeviceListInit;
    }

    public String getSsoid() {
        return ssoid;
    }

    public static class Builder {

        private String action = "GetDeviceListInit";
        private String deviceId;
        private String ssoid;
        private OmkmsService.ReqGetDeviceListInit reqGetDeviceListInit;

        public Builder setReqGetDeviceListInit(OmkmsService.ReqGetDeviceListInit reqGetDeviceListInit) {
            this.reqGetDeviceListInit = reqGetDeviceListInit;
            return this;
        }

        /**
         * Null or empty is ignored, so the action keeps "GetDeviceListInit" or whatever was set
         * before.
         */
        public Builder setAction(String action) {
            if (action != null && !action.isEmpty()) {
                this.action = action;
            }
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("Inner parameter device ID cannot be empty or null");
            }
            this.deviceId = deviceId;
            return this;
        }

        public Builder setSsoid(String ssoid) {
            if (ssoid == null || ssoid.isEmpty()) {
                // The message tells the user to check that the companion app is installed and the
                // account is logged in, since an empty ssoid is treated as that case.
                throw new KmsArgumentException.InnerParameterException("Inner parameter ssoid cannot be empty or null," +
                        "make sure HeyTap App installed already or account login status");
            }
            this.ssoid = ssoid;
            return this;
        }

        /**
         * Ignores any message passed to setReqGetDeviceListInit and builds a new one. setSsoid and
         * setDeviceId must have run, or null values reach the protobuf setters.
         */
        public KmsGetDeviceListInitRequest build() {
            reqGetDeviceListInit = OmkmsService.ReqGetDeviceListInit.newBuilder().setAccountId(ssoid)
                    .setDeviceId(deviceId).build();
            KmsLog.d(TAG, "GetDeviceListInit_request, ssoid: " + ssoid);
            KmsLog.d(TAG, "GetDeviceListInit_request, device_id: " + deviceId);
            return new KmsGetDeviceListInitRequest(this);
        }
    }
}
