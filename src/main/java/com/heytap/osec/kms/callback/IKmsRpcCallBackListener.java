/*
 * Receives an HTTP RPC that finished or failed; both outcomes arrive as a KmsHttpRpcResponse.
 */
package com.heytap.osec.kms.callback;

import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;

public interface IKmsRpcCallBackListener {
    public void onHttpRpcError(KmsHttpRpcResponse data);

    public void onHttpRpcFinish(KmsHttpRpcResponse data);
}
