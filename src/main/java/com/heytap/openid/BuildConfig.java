package com.heytap.openid;

public final class BuildConfig {
    public static final String API_URL = "https://api.example";
    public static final String APPLICATION_ID = "com.heytap.openid";
    public static final String BUILD_TYPE = "release";
    public static final String CUSTOM_PKG_NAME = "com.heytap.cloud";
    public static final String CUSTOM_PKG_SIGNATURE = "87504e0a4658cab4490d23d79c11ab04";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOG = false;
    public static final String DOMESTIC = "CN";
    public static final String FLAVOR = "P13Cn";
    public static final String FLAVOR_brand = "P13";
    public static final String FLAVOR_region = "Cn";
    public static final String MD5_CODE = "JmtleT03Y2NmMWQ5MjA3YTY0NjdjYjc1ZDJkYmIxNzc4YTgzMg==";
    public static final String PACKAGE_REMOVED_ACTION = "android.intent.action.PACKAGE_REMOVED";
    public static final int VERSION_CODE = 50102;
    public static final String VERSION_NAME = "5.1.2";
    public static final String WHITE_LIST_PATH = "";
}
