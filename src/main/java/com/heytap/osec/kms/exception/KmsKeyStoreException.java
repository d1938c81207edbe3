package com.heytap.osec.kms.exception;

/**
 * Exceptions related to keystore.
 */
public class KmsKeyStoreException {

    /**
     * Exception occurred when generate key pair with keystore .
     */
    public static class GenKeyPairException extends Exception {

        /**
         * Checked exception taking a message only, so any underlying keystore error has to be
         * described in that message.
         */
        public GenKeyPairException(String message) {
            super(message);
        }
    }

    /**
     * claim encrypt Exception.
     */
    public static class ClaimEncryptException extends Exception {

        public ClaimEncryptException(String message) {
            super(message);
        }
    }

}
