/*
 * Manual checks of the native crypto and keystore helpers that log outcomes instead of returning
 * them. nativeTest runs the same PBKDF2 derivation three times, changing only how the salt is
 * obtained. keyStoreTest inspects an AndroidKeyStore key, encrypts with it and round-trips the
 * output through the CMS pack and unpack calls. dataDetectionTest calls the data trust check with
 * fixed ids.
 */
package com.heytap.osec.kms.utils;

import android.security.keystore.KeyInfo;

import com.heytap.openid.util.LogUtils;
import com.heytap.osec.kms.keystore.OsecKeyStoreAesHelper;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import omkmsservice.OmkmsService;

public class TestUtil {
  private static final String TAG = "TestUtil";

  public static void nativeTest() {
    String lskf = "hello,world";
    // generate salt
    SecureRandom sr = new SecureRandom();
    byte[] saltBytes = new byte[16];
    sr.nextBytes(saltBytes);
    // ISO_8859_1 maps each byte 0..255 to exactly one char, so the random salt fits into the
    // protobuf string field.
    String salt = new String(saltBytes, StandardCharsets.ISO_8859_1);

    OmkmsService.LSKF_KDF_Config config =
        OmkmsService.LSKF_KDF_Config.newBuilder()
        .setPrf("HMAC-SHA256")
        .setAccountId("521056491")
        .setSalt(salt)
        .setC(10000)
        .setDkLen(1024)
        .build();
    // Both arrays come from the protobuf string re-encoded as UTF-8, so any salt byte of 0x80 or
    // above grows, e.g. 0xE9 becomes C3 A9, while saltBytes holds the raw 16 bytes.
    byte[] config_salt = config.getSalt().getBytes();
    byte[] config_salt_bytes = config.getSaltBytes().toByteArray();

    // Verify salt byte[] to salt string convert and protobuf salt string to byte[] convert
    OsecCryptoUtils.pkcs5Pbkdf2WithHmac(
        config.getPrf(),
        lskf.getBytes(),
        saltBytes,
        config.getC(),
        config.getDkLen(),
        32);

    OsecCryptoUtils.pkcs5Pbkdf2WithHmac(
        config.getPrf(),
        lskf.getBytes(),
        config_salt,
        config.getC(),
        config.getDkLen(),
        32);

    OsecCryptoUtils.pkcs5Pbkdf2WithHmac(
        config.getPrf(),
        lskf.getBytes(),
        config_salt_bytes,
        config.getC(),
        config.getDkLen(),
        32);

    KmsLog.w(TAG, "nativeTest");
  }

  public static void keyStoreTest() {
    try {
      KeyStore keyStore;
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      Enumeration aliases = keyStore.aliases();
      // Expects a secret key named KmsCmk to already exist in AndroidKeyStore; keystore keys take
      // no password, so null is passed.
      SecretKey key = (SecretKey) keyStore.getKey("KmsCmk", null);
      SecretKeyFactory factory = SecretKeyFactory.getInstance(
        key.getAlgorithm(), "AndroidKeyStore");
      KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
      keyInfo.isInsideSecureHardware();

      KmsLog.d(TAG, "keyStoreTest, keyStore.aliases: " + Collections.list(aliases));

      String plainText = "1111111111111111111";
      byte[] data = plainText.getBytes();
      String alias = "KmsCmk";
      // The returned list is read by position as init vector, encrypted key, salt and IV. These
      // are packed in the order salt, iv, enckey, initVector, and the unpacked entry 0 is compared
      // against the original init vector.
      List enckeysInfo = OsecKeyStoreAesHelper.aesGcmNoPaddingEncrypt(data, alias);
      byte[] initVector = (byte[]) enckeysInfo.get(0);
      byte[] enckey = (byte[]) enckeysInfo.get(1);
      byte[] salt = (byte[]) enckeysInfo.get(2);
      byte[] iv = (byte[]) enckeysInfo.get(3);
      byte[] cmspack = OsecCryptoUtils.osecCmsEncryptPack(salt, iv, enckey, initVector);
      List unpack_enckeysIfo = OsecCryptoUtils.osecCmsEncryptUnPack(cmspack);
      byte[] unpack_initVector = (byte[]) unpack_enckeysIfo.get(0);
      if (Arrays.equals(initVector, unpack_initVector)) {
        LogUtils.d("unpack ok");
      } else {
        LogUtils.d("unpack Fail");
      }

    } catch (KeyStoreException e) {
      KmsLog.ex(e);
    } catch (CertificateException e) {
      KmsLog.ex(e);
    } catch (NoSuchAlgorithmException e) {
      KmsLog.ex(e);
    } catch (IOException e) {
      KmsLog.ex(e);
    } catch (UnrecoverableKeyException e) {
      KmsLog.ex(e);
    } catch (NoSuchProviderException e) {
      KmsLog.ex(e);
    } catch (InvalidKeySpecException e) {
      KmsLog.ex(e);
    }
  }

  /**
   * Runs the type-1 data trust check with a fixed account id and placeholder device id.
   */
  public static void dataDetectionTest() {
    String accountId = "521056491";
    String deviceId = "deviceId";

    KmsDataDetectionUtil.checkType1DataTrust(accountId, deviceId);
  }
}
