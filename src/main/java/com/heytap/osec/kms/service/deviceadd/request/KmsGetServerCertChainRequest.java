/*
 * Request for the server certificate chain, with action "GetServiceCertChain".
 */
package com.heytap.osec.kms.service.deviceadd.request;

public class KmsGetServerCertChainRequest extends KmsHttpRpcRequest {
    private String action = "GetServiceCertChain";

    @Override
    public String getAction() {
        return action;
    }
}
