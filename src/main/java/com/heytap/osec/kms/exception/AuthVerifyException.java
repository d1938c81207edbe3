/*
 * Groups two checked exception types, AuthLskfException and AuthSigException, as static nested
 * classes that only pass a message to Exception; the outer class has no members of its own.
 */
package com.heytap.osec.kms.exception;

/**
 * verify exception.
 */
public class AuthVerifyException {

    public static class AuthLskfException extends Exception {
        public AuthLskfException(String message) {
            super(message);
        }
    }


    public static class AuthSigException extends Exception{
        public AuthSigException(String message) {
            super(message);
        }
    }


}
