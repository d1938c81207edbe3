/*
 * Wraps the whitelist RPC result: it stores the status code and the raw reply, and eagerly decodes
 * the reply's claim bytes as UTF-8 JSON into an AppWhiteListClaim.
 */
package com.heytap.osec.kms.service.whitelist;

import android.util.Log;

import com.google.gson.GsonBuilder;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

import omkmsservice.OmkmsService;

public class KmsGetAppWhiteListResponse extends KmsHttpRpcResponse {
    private int mErrorCode;
    private OmkmsService.ResGetAppWhiteList mResGetAppWhiteList;
    private AppWhiteListClaim mClaim;

    public KmsGetAppWhiteListResponse(int statusCode, OmkmsService.ResGetAppWhiteList resGetAppWhiteList) {
        this.mErrorCode = statusCode;
        // A null reply leaves both the raw reply and the claim null, so getClaim must be
        // null-checked; malformed claim JSON makes Gson throw out of this constructor.
        if (resGetAppWhiteList != null) {
            this.mResGetAppWhiteList = resGetAppWhiteList;
            mClaim = parse(this.mResGetAppWhiteList.getClaim().toStringUtf8());
            Log.d("KmsGetAppWhiteListResponse", "parse:" + mClaim);
        }
    }

    private static AppWhiteListClaim parse(String claimJson) {
        return new GsonBuilder().create().fromJson(claimJson, AppWhiteListClaim.class);
    }

    public AppWhiteListClaim getClaim() {
        return mClaim;
    }

    public int getStatusCode() {
        return mErrorCode;
    }

    public OmkmsService.ResGetAppWhiteList resGetAppWhiteList() {
        return mResGetAppWhiteList;
    }
}
