/*
 * Names integer error codes as constants. 0 means success; 1 to 40 name specific failures, where 9
 * and 11 have no constant; 100 covers all other errors. Because codes are compared as plain ints,
 * any new constant needs a value that is not already taken.
 */
package com.heytap.osec.kms.data;

public class KmsErrorCode {
    /**
     * The only success value; every other constant here names a failure.
     */
    public static final int ERROR_CODE_OK = 0;

    /**
     * Constants are ordered by name, not by value (for example, 26 comes before 23), so find a
     * code by searching for its number.
     */
    public static final int ErrCodeAPINotSupported = 26;

    public static final int ErrCodeAccountNotExist = 23;

    public static final int ErrCodeActionNotSupported = 14;

    public static final int ErrCodeAppKeyExist = 22;

    public static final int ErrCodeAppKeyNotFound = 20;

    public static final int ErrCodeAuthenticationInvalid = 27;

    public static final int ErrCodeCMK2DecryptFailed = 30;

    public static final int ErrCodeCMK3DecryptFailed = 31;

    public static final int ErrCodeCMK3DecryptFailedCertInvalid = 39;

    public static final int ErrCodeCMK3DecryptFailedCihperInvalid = 40;

    public static final int ErrCodeCMKIsExistAndNotCleanable = 21;

    public static final int ErrCodeCMKNotFound = 19;

    public static final int ErrCodeCMKShouldBeReset = 24;

    public static final int ErrCodeDecryClaimFail = 2;

    public static final int ErrCodeDevRootStatusTrue = 29;

    public static final int ErrCodeDeviceCertNotFound = 12;

    public static final int ErrCodeDeviceInitFrequently = 5;

    public static final int ErrCodeDeviceNotFound = 18;

    public static final int ErrCodeEAppKey2CertNotValid = 33;

    public static final int ErrCodeEAppKey2DecryptFailed = 32;

    public static final int ErrCodeEncodeResponse = 28;

    public static final int ErrCodeNonceExpired = 38;

    public static final int ErrCodeNonceNotMatch = 6;

    /**
     * The catch-all value sits at 100, well apart from the 1 to 40 range used by the specific
     * failures.
     */
    public static final int ErrCodeOthers = 100;

    public static final int ErrCodeParaInvalid = 15;

    public static final int ErrCodeParseClaimFail = 3;

    public static final int ErrCodeParseRequest = 10;

    public static final int ErrCodeProtobufUnmarshal = 13;

    public static final int ErrCodeSMSCodeNotMatch = 7;

    public static final int ErrCodeServiceError = 1;

    public static final int ErrCodeSmsCodeErrorsToLimit = 36;

    public static final int ErrCodeSmsCodeExpired = 37;

    public static final int ErrCodeSmsCodeSendFaild = 35;

    public static final int ErrCodeSsoidHasNoMobile = 34;

    public static final int ErrCodeTokenInvalid = 17;

    public static final int ErrCodeTokenNotMatchSSOID = 16;

    public static final int ErrCodeUserNameNotFound = 25;

    public static final int ErrCodeVerifyClaimFail = 8;

    public static final int ErrCodeVerifyMACFail = 4;
}
