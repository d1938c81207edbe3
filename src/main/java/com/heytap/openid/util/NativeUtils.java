/*
 * Returns the decoded form of a fixed encoded string via EnDecodeUtils.
 */
package com.heytap.openid.util;

public class NativeUtils {
    public static String getScode() {
        return EnDecodeUtils.decode("JmtleT03Y2NmMWQ5MjA3YTY0NjdjYjc1ZDJkYmIxNzc4YTgzMg==");
    }
}
