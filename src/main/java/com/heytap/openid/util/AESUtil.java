/*
 * Turns strings into Base64 AES-GCM messages and back with one fixed key, so only text produced by
 * encrypt with that key decrypts. The wire format is the 12-byte nonce followed by the cipher
 * output (ciphertext plus authentication tag), all Base64-encoded, and decrypt splits it at byte
 * 12. Both methods catch every exception, log it and return an empty string, so callers see "" for
 * any failure.
 */
package com.heytap.openid.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    /**
     * Its UTF-8 bytes are used directly as the AES key, so their count must be 16, 24 or 32;
     * otherwise init throws InvalidKeyException and both methods return "".
     */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_HERE";
    private static final String ENCRYPT_TYPE = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static String decrypt(String text) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8), ENCRYPT_TYPE);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the nonce that encrypt chose for this message.
            byte[] message = Base64.getDecoder().decode(text);
            // Input that decodes to fewer than 12 bytes makes this constructor throw an
            // IllegalArgumentException, which the generic catch turns into "".
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(message, 0, 12));
            // Example: 40 decoded bytes give a nonce from bytes 0 to 11 and 28 bytes of ciphertext
            // and tag. A wrong key or any altered byte fails the tag check with a
            // BadPaddingException subtype and yields "".
            return new String(cipher.doFinal(message, 12, message.length - 12), StandardCharsets.UTF_8);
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
            // A fresh random nonce for each message, sent ahead of the ciphertext.
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(nonce));
            // With GCM, doFinal returns the ciphertext with the tag appended, so encrypted is
            // longer than the UTF-8 input.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] message = new byte[nonce.length + encrypted.length];
            System.arraycopy(nonce, 0, message, 0, nonce.length);
            System.arraycopy(encrypted, 0, message, nonce.length, encrypted.length);
            return Base64.getEncoder().encodeToString(message);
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
