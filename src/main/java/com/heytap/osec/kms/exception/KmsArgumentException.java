package com.heytap.osec.kms.exception;

/**
 * Exception.
 */
public class KmsArgumentException {

    /**
     * Thrown on an error in an external request parameter.
     */
    public static class OutterParameterException extends IllegalArgumentException {

        /**
         * Unchecked, as a subclass of IllegalArgumentException. An existing catch of
         * IllegalArgumentException also catches this and InnerParameterException.
         */
        public OutterParameterException(String s) {
            super(s);
        }
    }

    /**
     * Thrown on an error in an internal request parameter.
     */
    public static class InnerParameterException extends IllegalArgumentException {

        public InnerParameterException(String message) {
            super(message);
        }

        public InnerParameterException() {
            super("Illegal request");
        }
    }
}
