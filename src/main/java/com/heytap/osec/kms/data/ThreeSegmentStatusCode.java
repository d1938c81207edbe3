/*
 * Defines integer status codes. Twelve BASE_ constants run from 10000 to 120000 in steps of 10000,
 * one per request step. The remaining codes are small values such as 1001, or INNER_BASE plus a
 * small offset, so the two ranges never overlap.
 */
package com.heytap.osec.kms.data;

/**
 * Three segment status code definition.
 */
public class ThreeSegmentStatusCode {

    /**
     * The bases are not declared in numeric order: BASE_DOWNLOAD_APP_KEYS (80000) sits second,
     * while 20000 through 70000 follow it.
     */
    public static final int BASE_GET_SERVER_CERT_CHAIN = 10000;
    public static final int BASE_DOWNLOAD_APP_KEYS = 80000;
    public static final int BASE_ADD_DEVICE_INIT = 20000;
    public static final int BASE_ADD_DEVICE_REQ_CERT = 30000;
    public static final int BASE_ADD_DEVICE_DONE = 40000;
    public static final int BASE_DOWNLOAD_CMK = 50000;
    public static final int BASE_GET_LSKF_KDF_CONFIG = 60000;
    public static final int BASE_UPLOAD_CMK = 70000;
    public static final int BASE_HANDLE_APP_KEY_INIT = 90000;
    public static final int BASE_UPLOAD_APP_KEY = 100000;
    public static final int BASE_UPLOAD_APP_KEYS = 110000;
    public static final int BASE_GET_APP_WHITE_LIST = 120000;

    /**
     * Base added to the internal status codes below.
     */
    public static int INNER_BASE = 1000000;
    /**
     * A fixed literal that is not derived from INNER_BASE, although it lies above 1000000.
     */
    public static final int REQ_KMS_INSTANCE_CALLED = 1111111;

    /**
     * common
     */
    public static final int FAIL_SIGN = 1001;
    /**
     * The common codes are plain values with no INNER_BASE offset: 1001 to 1004, plus 1025 for
     * decryption.
     */
    public static final int FAIL_SIGNATURE_VERIFY = 1002;
    public static final int FATAL_GENERATE_ECC_KEY_PAIR = 1003;
    public static final int FAIL_ENCRYPT = 1004;
    public static final int FAIL_DECRYPT = 1025;

    /**
     * AddDevice
     */
    public static final int NO_TYPE_1_DATA = INNER_BASE + 1001;
    /**
     * INNER_BASE + 1001 gives 1001001, which keeps this code apart from FAIL_SIGN (1001) despite
     * the shared offset.
     */
    public static final int NO_TYPE_2_DATA = INNER_BASE + 1009;
    public static final int ACCOUNT_INFO_NOT_MATCH_CERT = INNER_BASE + 1010;
    public static final int SSOID_NOT_MATCH_CERT = INNER_BASE + 1011;
    public static final int GUID_NOT_MATCH_CERT = INNER_BASE + 1012;
    public static final int FAIL_CLEAR_TYPE2_DATA = INNER_BASE + 1013;
    public static final int FAIL_CLEAR_ALL_DATA = INNER_BASE + 1014;
    public static final int FATAL_CERT_ROOT_NOT_FOUND = INNER_BASE + 1015;

    /**
     * LSKF
     */
    public static final int FAIL_UPDATE_LSKF = INNER_BASE + 1016;
    /**
     * The offsets used here are 1016 and 1018; 1017 is not assigned in this class.
     */
    public static final int FATAL_LSKF_SHOULD_BE_RESET = INNER_BASE + 1018;

    /**
     * KeyManager
     */
    public static final int FAIL_INTERFACE_VERIFY = INNER_BASE + 1019;
    public static final int FAIL_NOT_IN_WHITE_LIST = INNER_BASE + 1020;
    public static final int FAIL_EAPP_KEY_NOT_FOUND = INNER_BASE + 1021;
    public static final int FATAL_INTERFACE_REGISTER = INNER_BASE + 1022;
    public static final int FATAL_INTERFACE_UNREGISTER = INNER_BASE + 1023;
    /**
     * The highest offset is 1024 (1001024). The next number, 1025, is used only without the base,
     * as FAIL_DECRYPT.
     */
    public static final int FAIL_OMKMS_NOT_INIT = INNER_BASE + 1024;

}
