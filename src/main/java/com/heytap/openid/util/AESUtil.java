package com.heytap.openid.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_HERE";
    private static final String ENCRYPT_TYPE = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static String decrypt(String text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), ENCRYPT_TYPE);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(2, secretKeySpec, new IvParameterSpec(secretKeySpec.getEncoded(), 0, 12));
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            LogUtils.e("NoSuchAlgorithmException | NoSuchPaddingException:" + e.getMessage());
            return "";
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.e("InvalidKeyException | BadPaddingException | IllegalBlockSizeException:" + e.getMessage());
            return "";
        } catch (Exception e) {
            LogUtils.e("Exception:" + e.getMessage());
            return "";
        }
    }

    public static String encrypt(String text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), ENCRYPT_TYPE);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(1, secretKeySpec, new IvParameterSpec(secretKeySpec.getEncoded(), 0, 12));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            LogUtils.e("NoSuchAlgorithmException | NoSuchPaddingException:" + e.getMessage());
            return "";
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            LogUtils.e("InvalidKeyException | BadPaddingException | IllegalBlockSizeException:" + e.getMessage());
            return "";
        } catch (Exception e) {
            LogUtils.e("Exception:" + e.getMessage());
            return "";
        }
    }
}
