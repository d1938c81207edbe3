/*
 * String helpers: Base64 decoding to text, plus MD5, SHA-256 and SHA-1 digests of a string's bytes
 * in the platform default charset. Failures are logged with a numeric code; a missing digest
 * algorithm gives "" for MD5 and null for the SHA variants. A null input to a digest method throws
 * NullPointerException, which is not caught.
 */
package com.heytap.openid.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EnDecodeUtils {


    /**
     * 解码
     *
     * @param val 待解码的值
     * @return 解码后的值，如果传入了null或者解码失败，返回null
     */
    public static String decode(String val) {
        if (val == null) {
            return null;
        }
        try {
            // The decoded bytes become a String in the platform default charset; malformed Base64
            // throws inside the try and yields null, with details logged only in debug builds.
            return new String(Base64.decode(val, Base64.DEFAULT));
        } catch (Exception e) {
            if (LogUtils.isDebug()) {
                LogUtils.d("4025: " + e.toString());
            }
            return null;
        }
    }


    /**
     * md5加密
     *
     * @return md5加密过的字符串
     */
    public static String MD5(String str) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] bufs = md5.digest();
            StringBuffer md5Str = new StringBuffer("");
            int i;
            for (int o = 0; o < bufs.length; o++) {
                i = bufs[o];
                // Java bytes are signed, so -1 becomes 255; values below 16 get a leading zero, so
                // 10 becomes "0a" and every byte adds two characters, 32 in all.
                if (i < 0) i += 256;
                if (i < 16) md5Str.append("0");
                md5Str.append(Integer.toHexString(i));
            }
            return md5Str.toString();
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(6006);
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    /**
     * SHA256加密
     *
     * @param strText 需要加密的字符
     * @return 加密过的字符串
     */
    public static String SHA256(final String strText) {
        try {
            // SHA 加密开始
            // 创建加密对象 并傳入加密類型
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // 传入要加密的字符串
            messageDigest.update(strText.getBytes());
            // 得到 byte 類型结果
            byte[] byteBuffer = messageDigest.digest();

            // Hex formatting is left to StringUtils.byteToHexString.
            return StringUtils.byteToHexString(byteBuffer);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(6007);
        }

        return null;
    }

    public static String SHA1(final String strText) {
        try {
            byte[] bytes = strText.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(bytes);
            return StringUtils.byteToHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(6008);
        }
        return null;
    }

}
