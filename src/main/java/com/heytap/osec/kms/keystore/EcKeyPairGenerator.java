package com.heytap.osec.kms.keystore;

import com.heytap.osec.kms.exception.KmsKeyStoreException;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;

import java.util.ArrayList;
import java.util.List;

public class EcKeyPairGenerator {

    /**
     * Generate an ECC key pair with the native crypto utils.
     *
     * @return the two generated key parts as strings
     * @throws KmsKeyStoreException.GenKeyPairException Generate key pair exception.
     */
    public static List<String> generateKeyPair()
            throws KmsKeyStoreException.GenKeyPairException {

        // Needs at least two entries, or indexing throws ArrayIndexOutOfBoundsException. Each part
        // becomes a String in the platform default charset, so the bytes must be text in that
        // charset to read back unchanged.
        byte[][] osec_keys = OsecCryptoUtils.genOsecEccKeyPair();
        List<String> keyPairList = new ArrayList<String>();
        keyPairList.add(new String(osec_keys[0]));
        keyPairList.add(new String(osec_keys[1]));
        return keyPairList;
    }
}
