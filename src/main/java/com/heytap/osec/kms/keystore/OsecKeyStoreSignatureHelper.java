/*
 * Exposes a static signing method taking a key alias and data; it returns null.
 */
package com.heytap.osec.kms.keystore;

public class OsecKeyStoreSignatureHelper {

    public static byte[] androidKeyStoreEcdsaSignature(String privateKeyAlias, byte[] dataIn) {
        return  null;
    }


}
