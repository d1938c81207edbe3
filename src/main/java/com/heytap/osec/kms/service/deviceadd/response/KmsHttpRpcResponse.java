/*
 * Base response type holding the AidlResponse that a KMS operation hands back, through a plain
 * getter and setter.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import com.heytap.osec.kms.AidlResponse;

public class KmsHttpRpcResponse {

   private  AidlResponse aidlResponse;

   public AidlResponse getAidlResponse() {
      return aidlResponse;
   }

   public void setAidlResponse(AidlResponse aidlResponse) {
      this.aidlResponse=aidlResponse;
   }
}
