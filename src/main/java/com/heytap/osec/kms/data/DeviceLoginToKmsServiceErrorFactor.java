/*
 * Wraps one private error-code string that has no accessors.
 */
package com.heytap.osec.kms.data;

public class DeviceLoginToKmsServiceErrorFactor {
    private String ERROR_CODE;
}
