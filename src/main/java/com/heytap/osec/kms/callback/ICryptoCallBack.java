/*
 * Receives the string result of a crypto operation once it finishes.
 */
package com.heytap.osec.kms.callback;

public interface ICryptoCallBack {
    void onCryptoFinish(String data);
}
