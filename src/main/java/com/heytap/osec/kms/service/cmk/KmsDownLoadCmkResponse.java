/*
 * Holds the server's DownloadCMK reply: the ResDownloadCMK message, an ECMKReT message and the
 * server error code. A caller sets any of them on the Builder and calls build, which copies them
 * into a response that offers getters only. Nothing is validated, so an unset message stays null
 * and the error code stays 0.
 */
package com.heytap.osec.kms.service.cmk;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsDownLoadCmkResponse extends KmsHttpRpcResponse {
    private OmkmsService.ResDownloadCMK resDownloadCMK;
    /**
     * Kept separately from resDownloadCMK. The class never derives one from the other, so a caller
     * must set both when both are needed.
     */
    private OmkmsService.ECMKReT ecmkReT;
    private int errorCodeServer;

    private KmsDownLoadCmkResponse(Builder builder) {
        this.ecmkReT = builder.ecmkReT;
        this.errorCodeServer = builder.errorCodeServer;
        this.resDownloadCMK = builder.resDownloadCMK;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public OmkmsService.ECMKReT getEcmkReT() {
        return ecmkReT;
    }

    public int getErrorCodeServer() {
        return this.errorCodeServer;
    }

    public OmkmsService.ResDownloadCMK getResDownloadCMK() {
        return resDownloadCMK;
    }

    public static class Builder {
        private OmkmsService.ResDownloadCMK resDownloadCMK;
        private OmkmsService.ECMKReT ecmkReT;
        private int errorCodeServer;

        public Builder() {
        }

        public Builder setEcmkReT(OmkmsService.ECMKReT ecmkReT) {
            this.ecmkReT = ecmkReT;
            return this;
        }

        public Builder setErrorCodeServer(int errorCodeServer) {
            this.errorCodeServer = errorCodeServer;
            return this;
        }

        public Builder setResDownloadCMK(OmkmsService.ResDownloadCMK resDownloadCMK) {
            this.resDownloadCMK = resDownloadCMK;
            return this;
        }

        public KmsDownLoadCmkResponse build() {
            return new KmsDownLoadCmkResponse(this);
        }
    }
}
