package com.heytap.osec.kms.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.heytap.osec.kms.utils.KmsLog;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM with a per-alias key held in the AndroidKeyStore and created on first use. Failures are
 * logged and come back as null rather than thrown.
 */
public class KeyStoreAesHelper {

    private static final String TAG = "AppKeyAesHelper";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";


    /**
     * Encrypt the text.
     *
     * @param alias formatted keyStore key alias.
     * @param text  need encrypt text.
     * @return encrypt data, Pair.first is the cipher text, Pair.second is the IV, both base64
     */
    public static Pair<String, String> encryptText(String alias, byte[] text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher generates one. The returned IV is the only way to
            // decrypt this cipher text later.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias));
            byte[] cipherText = cipher.doFinal(text);
            return new Pair<>(
                    Base64.encodeToString(cipherText, Base64.NO_WRAP),
                    Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Decrypt the text.
     *
     * @param alias         formatted keyStore key alias.
     * @param encryptedText encrypt text.
     * @param iv            Decrypted IV, which is used with aesKey to parse out clear text data.
     * @return clear byte data.
     */
    public static byte[] decryptData(String alias, String encryptedText, String iv) {

        byte[] clearData = null;

        try {
            byte[] encryptData = Base64.decode(encryptedText, Base64.NO_WRAP);
            byte[] ivBytes = Base64.decode(iv, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A 128-bit tag matches the default used by encryptText. The last 16 bytes of
            // encryptData are the tag, and a mismatch makes doFinal throw, so the method returns
            // null.
            GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), spec);
            clearData = cipher.doFinal(encryptData);
        } catch (Exception e) {
            KmsLog.e(TAG, "decryptData fail:" + e.getCause());
        }
        return clearData;
    }

    /**
     * generate SecretKey.
     *
     * @param alias keystore alias.
     * @return SecretKey
     */
    private static SecretKey generateSecretKey(String alias) {
        SecretKey secretKey = null;
        try {
            KmsLog.e(TAG, "generateSecretKey, alias:" + alias);
            final KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            secretKey = keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e(TAG, "generateSecretKey fail:" + e.getCause());
        }
        return secretKey;
    }

    /**
     * get SecretKey.
     *
     * @param alias keystore alias
     * @return SecretKey
     */
    private static SecretKey getSecretKey(String alias) {
        SecretKey secretKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            // An entry that is not a secret key fails this cast, and the catch then returns null.
            if (entry != null) {
                secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            // A missing entry creates a new key under the alias. Data encrypted under an earlier
            // key with that alias will no longer decrypt.
            if (secretKey == null) {
                secretKey = generateSecretKey(alias);
            }
        } catch (Exception e) {
            KmsLog.e(TAG, "getSecretKey fail:" + e.getCause());
        }
        return secretKey;
    }
}
