/*
 * Groups three checked exception types for certificate-chain handling as static nested classes.
 * Each one only forwards its message to Exception, so callers tell the failures apart by type
 * alone.
 */
package com.heytap.osec.kms.exception;

/**
 * verify exception.
 */
public class CheckCertChainException {

    public static class LoadCAEccException extends Exception {
        public LoadCAEccException(String message) {
            super(message);
        }
    }

    public static class CertChainVerifyException extends Exception {
        public CertChainVerifyException(String message) {
            super(message);
        }
    }

    public static class CertChainException extends Exception {
        public CertChainException(String message) {
            super(message);
        }
    }
}
