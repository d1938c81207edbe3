/*
 * Reports the outcome of three requests, add-device init, add-device certificate request and
 * server certificate chain, each with a finish method carrying its typed response and an error
 * method carrying nothing.
 */
package com.heytap.osec.kms.callback;

import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceInitResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceReqCertResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsGetServerCertChainResponse;

public interface IKmsHttpRpcCallBackListener {
    void onAddDeviceReqCertFinish(KmsAddDeviceReqCertResponse response);
    void onAddDeviceReqCertError();
    void onGetServerCertChainFinish(KmsGetServerCertChainResponse response);
    void onGetServerCertChainError();
    void onKmsAddDeviceInitError();
    void onKmsAddDeviceInitFinish(KmsAddDeviceInitResponse response);
}
