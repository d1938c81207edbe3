/*
 * Mutable result of the first add-device step: the parsed ResAddDeviceInit message together with a
 * status code, the server's error message, the server request id and the server nonce. Unlike the
 * builder-based responses it is filled field by field through setters. Its AidlResponse is kept in
 * the KmsHttpRpcResponse base, reached through the overriding getter and setter.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;

import omkmsservice.OmkmsService;

public class KmsAddDeviceInitResponse extends KmsHttpRpcResponse {

    private OmkmsService.ResAddDeviceInit resAddDeviceInit;

    /**
     * 错误码
     */
    private int statusCode;

    /**
     * 服务返回的错误信息
     */
    private String errorMessage;


    /**
     * 请求ID
     */
    private String serverRequestId;


    /**
     * 服务器返回的随机数N
     */
    private String nonceServer = null;


    /**
     * Delegates to the base class, so the result is whatever setAidlResponse last stored on this
     * object, or null if it was never called.
     */
    @Override
    public AidlResponse getAidlResponse() {
        return super.getAidlResponse();
    }

    /**
     * 返回服务返回的错误信息
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * 返回服务器返回的随机数
     */
    public String getNonceServer() {
        // Null until setNonceServer is called, because the field starts as null; statusCode
        // likewise reads 0 until setStatusCode runs.
        return nonceServer;
    }

    public OmkmsService.ResAddDeviceInit getResAddDeviceInit() {
        return resAddDeviceInit;
    }

    /**
     * 返回服务器请求id
     */
    public String getServerRequestId() {
        return serverRequestId;
    }


    /**
     * 返回错误码
     */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setAidlResponse(AidlResponse aidlResponse) {
       super.setAidlResponse(aidlResponse);
    }

    /**
     * 设置错误信息
     *
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setNonceServer(String nonceServer) {
        this.nonceServer = nonceServer;
    }

    public void setResAddDeviceInit(OmkmsService.ResAddDeviceInit resAddDeviceInit) {
        this.resAddDeviceInit = resAddDeviceInit;
    }

    /**
     * 设置服务器请求id
     *
     * @param serverRequestId
     */
    public void setServerRequestId(String serverRequestId) {
        this.serverRequestId = serverRequestId;
    }

    /**
     * 设置错误码
     *
     * @param statusCode
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
