/*
 * Performs AES-GCM encryption and decryption with keys held in the AndroidKeyStore.
 * importAesKeyToKeyStore stores a raw 32-byte key under an alias with GCM, no padding and
 * randomized encryption turned off, which lets the encrypt methods supply their own IV. The
 * alias-based methods look the key up on every call, log checked failures and return null.
 * gcmEncrypt and gcmDecrypt use a fixed alias with a caller-supplied iv and aad, and they let
 * every exception propagate. No state is kept between calls.
 */
package com.heytap.osec.kms.keystore;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.text.TextUtils;

import com.heytap.osec.kms.utils.KmsLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Kms key helper.
 */
public class OsecKeyStoreAesHelper {
    private static final String TAG = "OsecKeyStoreAesHelper";

    /**
     * AES GCM encryption.
     *
     * @param plainText   data to encrypt
     * @param cmkKeyAlias AndroidKeyStore alias of the AES key
     * @return list of aad, tag, iv and cipher text (with tag), or null on failure
     */
    public static List<byte[]> aesGcmNoPaddingEncrypt(byte[] plainText, String cmkKeyAlias) {
        // Uses a 12-byte IV, the usual GCM length, drawn fresh from SecureRandom on each call so
        // that two encryptions under one key get different IVs.
        byte[] ivBuffer = new byte[12];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(ivBuffer);

        // 16 random AAD bytes are authenticated but not encrypted. They are returned so the
        // decrypting side can pass the same bytes to updateAAD.
        byte[] aad = new byte[16];
        secureRandom.nextBytes(aad);
        byte [] tag;
            try {
                Cipher aesGcmNoPaddingCipher =
                        Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_GCM + "/"
                                + KeyProperties.ENCRYPTION_PADDING_NONE);
                // A 128-bit tag makes doFinal append 16 bytes, so a 20-byte plaintext yields 36
                // bytes of output.
                GCMParameterSpec aesGcmParameterSpec = new GCMParameterSpec(128, ivBuffer);
                KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
                androidKeyStore.load(null);
                // KeyStore.getKey returns null when the alias does not exist.
                SecretKey aesKey = (SecretKey)androidKeyStore.getKey(cmkKeyAlias, null);
                aesGcmNoPaddingCipher.init(Cipher.ENCRYPT_MODE, aesKey, aesGcmParameterSpec);
                // GCM requires the AAD before any plaintext is processed, so updateAAD must stay
                // ahead of doFinal.
                aesGcmNoPaddingCipher.updateAAD(aad);
                byte[] cipherText = aesGcmNoPaddingCipher.doFinal(plainText);
                // split cipher text and tag
                tag= new byte[16];
                // The tag occupies the last 16 bytes. For a 36-byte output, bytes 0 to 19 are the
                // cipher text and bytes 20 to 35 are the tag.
                byte[] cipherWithoutTag = new byte[cipherText.length-16];
                System.arraycopy(cipherText, 0, cipherWithoutTag, 0, cipherWithoutTag.length);
                System.arraycopy(cipherText, cipherWithoutTag.length, tag, 0, tag.length);
                List<byte[]> result = new ArrayList<>();
                // Returns the IV that was set through the parameter spec, which here is the
                // content of ivBuffer.
                byte[] iv = aesGcmNoPaddingCipher.getIV();
                // List order is fixed: index 0 aad, 1 tag, 2 iv, 3 cipher text. Callers read the
                // entries by position.
                result.add(aad);
                result.add(tag);
                result.add(iv);
                // The whole doFinal output, tag included, is stored here, which is the form
                // aesGcmNoPaddingDecrypt expects.
                result.add(cipherText);
                return result;

            } catch (NoSuchAlgorithmException e) {
               // Each listed checked exception is logged and control falls through to the null
               // return. Unchecked exceptions are not caught and reach the caller.
               KmsLog.ex(e);
            } catch (NoSuchPaddingException e) {
               KmsLog.ex(e);
            } catch (BadPaddingException e) {
                KmsLog.ex(e);
            } catch (IllegalBlockSizeException e) {
               KmsLog.ex(e);
            } catch (CertificateException e) {
                KmsLog.ex(e);
            } catch (KeyStoreException e) {
               KmsLog.ex(e);
            } catch (IOException e) {
              KmsLog.ex(e);
            } catch (UnrecoverableKeyException e) {
                KmsLog.ex(e);
            } catch (InvalidAlgorithmParameterException e) {
                KmsLog.ex(e);
            } catch (InvalidKeyException e) {
                KmsLog.ex(e);
            }

        return null;
    }


    /**
     * Encrypts under the key stored at the fixed alias "myCmkAesKey" with a 128-bit tag and the
     * given iv and aad. It returns cipher text with the tag appended and throws every failure to
     * the caller.
     */
    public static byte[] gcmEncrypt(byte[] app_key_data,
                                    byte[] plainText,
                                    byte[] iv,
                                    byte[] aad) throws Exception {
        // Get the SecretKey from the KeyStore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
        keyStore.load(null);
        SecretKey aesKey = (SecretKey) keyStore.getKey("myCmkAesKey", null);

        SecretKeySpec secret = new SecretKeySpec(app_key_data, "AES");
        final String TRANSFORMATION_GCM = "AES/GCM/NoPadding";
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_GCM);
        // The iv comes from the caller, so each encryption under this key needs a fresh one. The
        // keystore accepts a caller IV only because the import turned randomized encryption off.
        GCMParameterSpec ivSpec = new GCMParameterSpec(128,iv);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
        cipher.updateAAD(aad);
        return cipher.doFinal(plainText);

    }
    /**
     * Uses the same fixed alias as gcmEncrypt. A wrong iv or aad, or altered cipher text, makes
     * doFinal throw AEADBadTagException.
     */
    public static byte[] gcmDecrypt(byte[] app_key_data,
                                    byte[]cipherText,
                                    byte[] iv,
                                    byte[] aad) throws Exception {
        // Get the SecretKey from the KeyStore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey aesKey = (SecretKey) keyStore.getKey("myCmkAesKey", null);

        SecretKeySpec secret = new SecretKeySpec(app_key_data, "AES");
        final String TRANSFORMATION_GCM = "AES/GCM/NoPadding";
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_GCM);
        GCMParameterSpec ivSpec = new GCMParameterSpec(128,iv);
        cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
        // The aad must be byte-for-byte the same as at encryption, or doFinal fails
        // authentication.
        cipher.updateAAD(aad);
        return cipher.doFinal(cipherText);
    }
    /**
     * Decrypt data with an AES key stored in the AndroidKeyStore.
     *
     * @param keyAlias        AndroidKeyStore key alias
     * @param aad             additional authenticated data
     * @param tag             GCM tag (not used)
     * @param iv              GCM iv
     * @param encryptedAppKey encrypted data including the tag
     * @return decrypted data, or null on failure
     */

    public static byte[] aesGcmNoPaddingDecrypt(String keyAlias, byte[] aad, byte[] tag, byte[] iv, byte[] encryptedAppKey) {
        try {
            KeyStore android_keystore = KeyStore.getInstance("AndroidKeyStore");
            android_keystore.load(null);
            SecretKey key = (SecretKey) android_keystore.getKey(keyAlias, null);
            // With a 128-bit tag, the last 16 bytes of encryptedAppKey are checked as the tag. A
            // 36-byte input decrypts to 20 bytes.
            GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
            cipher.updateAAD(aad);
            // A tag, iv or aad mismatch raises AEADBadTagException, a subclass of
            // BadPaddingException, which is caught below.
            return cipher.doFinal(encryptedAppKey);
        } catch (InvalidKeyException e) {
            KmsLog.ex(e);
        } catch (InvalidAlgorithmParameterException e) {
            KmsLog.ex(e);
        } catch (KeyStoreException e) {
            KmsLog.ex(e);
        } catch (NoSuchAlgorithmException e) {
            KmsLog.ex(e);
        } catch (CertificateException e) {
            KmsLog.ex(e);
        } catch (UnrecoverableKeyException e) {
            KmsLog.ex(e);
        } catch (IllegalBlockSizeException e) {
            KmsLog.ex(e);
        } catch (BadPaddingException e) {
            KmsLog.ex(e);
        } catch (NoSuchPaddingException e) {
            KmsLog.ex(e);
        } catch (IOException e) {
            KmsLog.ex(e);
        }
        // Null covers every caught failure, including failed authentication, so callers cannot
        // tell the causes apart.
        return null;
    }

    /**
     * Import the symmetric key of AES to the AndroidKeyStore.
     *
     * @param aesKey      AESKey
     * @param keyAlias    keyAlias
     * @throws IllegalArgumentException empty alias or key not 256 bit
     */
    public static void importAesKeyToKeyStore(byte[] aesKey, String keyAlias) throws IllegalArgumentException {
        try {
            // SecretKeySpec throws IllegalArgumentException for a null or empty key, before the
            // alias and length checks run.
            SecretKeySpec keySpec = new SecretKeySpec(aesKey , "AES");
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            // An existing alias only triggers a warning; setEntry below replaces the old entry.
            if (androidKeyStore.containsAlias(keyAlias)) {
                KmsLog.w(TAG, "importAesKeyToKeyStore,keyAlias: " + keyAlias + " already contains in the AndroidKeyStore ," +
                        "import will cover ");
            }
            // This IllegalArgumentException is not among the catch clauses, so it reaches the
            // caller instead of being logged.
            if (TextUtils.isEmpty(keyAlias)) {
                KmsLog.e(TAG, "importAesKeyToKeyStore,keyAlias: " + keyAlias + " cannot be " +
                        "null or empty.");
                throw new IllegalArgumentException(
                        "keyAlias: " + keyAlias + " cannot be null or empty.");
            }
            // 32 bytes is 256 bits, so a 16-byte or 24-byte AES key is rejected here.
            if (aesKey.length != 32) {
                KmsLog.e(TAG, "importAesKeyToKeyStore,aesKey " +
                        "only support 256 bit now, the aesKey' lent input now is: " + aesKey.length);
                throw new IllegalArgumentException("aesKey only support 256 bit now");
            }
            // Restricts the key to GCM with no padding. Disabling randomized encryption is what
            // allows aesGcmNoPaddingEncrypt and gcmEncrypt to pass their own IV.
            KeyStore.ProtectionParameter protectionParams = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build();
            KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(keySpec);
            // Keystore failures here surface as KeyStoreException, which is logged, and the method
            // then returns normally.
            androidKeyStore.setEntry(keyAlias, secretKeyEntry, protectionParams);
        } catch (IOException e) {
            KmsLog.ex(e);
        } catch (CertificateException e) {
            KmsLog.ex(e);
        } catch (NoSuchAlgorithmException e) {
            KmsLog.ex(e);
        } catch (KeyStoreException e) {
            KmsLog.ex(e);
        }
    }

}
