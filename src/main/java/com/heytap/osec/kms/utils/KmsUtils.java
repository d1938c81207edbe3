/*
 * Stateless helpers for the KMS client: hex formatting, a caller check by package name and
 * signature, ECDSA signing and verification with AndroidKeyStore entries, digests, random nonces
 * and PBKDF2 key derivation. The methods do not call one another except getNonceDevice, which
 * encodes the bytes from getNonceDBytes, and each KeyStore method opens and loads its own KeyStore
 * instance. Most failures are logged and reported as null or false, while kmsMessageDigest and
 * pbKDF2secretKeySpec rethrow NoSuchAlgorithmException to the caller.
 */
package com.heytap.osec.kms.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Base64;

import com.heytap.openid.util.EnDecodeUtils;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.keystore.KeyStoreGetPemCertWithAliasHelper;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class KmsUtils {

    private static String TAG = "KmsUtils";

    private KmsUtils() {
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with
     * a trailing space; null gives an empty string.
     */
    public static String byte2HexString(byte[] bytes) {
        String datas = "";
        if (bytes != null) {
            for (byte data : bytes) {
                datas = datas + String.format("%02X ", data & 0xff);
            }
        }
        return datas;
    }

    /**
     * 判断caller app是否在自定义的白名单列表中
     *
     * @param context
     * @param pkgName caller应用包名
     * @return true        在白名单中
     */
    public static boolean customUserInterfaceVerification(Context context, String pkgName) throws IllegalArgumentException {
        // An empty package name is rejected before any signature lookup is attempted.
        if (TextUtils.isEmpty(pkgName)) {
            KmsLog.e("pkgName cannot be empty.");
            return false;
        }
        String sha256Sign = AppUtils.getSignFormPackage(context, pkgName);
        if (TextUtils.isEmpty(sha256Sign)) {
            KmsLog.e(TAG, "Can not get client signature");
        }
        // Passing needs both the one package name and an exact string match with the signature
        // text from AppUtils.getSignFormPackage; an empty signature simply fails this comparison.
        if ("com.heytap.cloud".equals(pkgName) && "87504e0a4658cab4490d23d79c11ab04".equals(sha256Sign)) {
            KmsLog.d(TAG, "CUSTOM_PKG_SIGNATURE:" + sha256Sign);
            return true;
        } else {
            KmsLog.e(TAG,"customUserInterfaceAuth fail: " + pkgName + ", callingPid:" + Binder.getCallingPid());
            // The error log leaves the signature out, and only the debug log repeats the failure
            // with it.
            KmsLog.d(TAG,"customUserInterfaceAuth fail: " + pkgName + ", callingPid:" + Binder.getCallingPid() + ",signature:" + sha256Sign);
            return false;
        }
    }

    /**
     * 实现：固定参数使用固定的算法，外部不开放算法和参数
     * 用指定alias的密钥对字节数组data进行签名
     *
     * @param keyAlias 需要使用的密钥的alias
     * @param data     需要签名的原始数据
     * @return data的签名，如果运行期间抛出异常，返回null
     */
    public static byte[] generateSignature(String keyAlias, byte[] data) {
        if (TextUtils.isEmpty(keyAlias)) {
            KmsLog.e(TAG, "generateSignature,KeyAlias |" + keyAlias + "| is null or empty.");
            return null;
        }
        if (data == null) {
            KmsLog.e(TAG, "generateSignature,KeyAlias |" + keyAlias + "| is null or empty.");
        }
        try {
            // 验证传入的alias是否在AndroidKeyStore里面
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // AndroidKeyStore keys are read without a password; a missing alias gives null, and a
            // non-private entry fails the cast, which is caught below and returns null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            if (privateKey == null) {
                KmsLog.e(TAG, "the given alias | " + keyAlias + "| does not exist or does not identify a key-related entry.");
                return null;
            }

            // The algorithm is fixed, so the alias must name an EC private key.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            KmsLog.ex(e);
        }
        return null;
    }

    /**
     * 计算两个字符串、SHA-256值
     *
     * @param devId   终端deviceId
     * @param base64A 第二个随机数
     * @return 两个部分、SHA-256字符串输出值
     */
    public static String getMd(String devId, String base64A) {
        // The two strings are joined in this order before hashing, so "dev1" and "QUJD" hash
        // "dev1QUJD".
        return EnDecodeUtils.SHA256(devId + base64A);
    }


    /**
     * 生成随机数D
     *
     * @param randomLen 随机数的字节数
     * @return 随机数D
     */
    public static byte[] getNonceDBytes(int randomLen) {
        // randomLen counts bytes, so 0 yields an empty array and a negative value throws
        // NegativeArraySizeException.
        byte[] nonce = new byte[randomLen];
        SecureRandom random = new SecureRandom();                                       //创建随机数对象
        random.nextBytes(nonce);                                                        //用随机字节填充数组
        return nonce;
    }

    /**
     * 获取KMS服务端用于派生SK_D_E的随机数NonceDevice
     */
    public static String getNonceDevice(int randomLen) {
        byte[] nonceDByte = getNonceDBytes(randomLen);
        // NO_WRAP keeps the result on one line; 16 random bytes encode to 24 characters.
        return Base64.encodeToString(nonceDByte, Base64.NO_WRAP);
    }

    /**
     * KMS MessageDigest
     *
     * @param input     待检测数据
     * @param algorithm 算法 默认 "SHA-256"
     * @return
     */
    @SuppressLint("RestrictedApi")
    public static byte[] kmsMessageDigest(byte[] input, String algorithm) throws NullPointerException, NoSuchAlgorithmException {
        //数据不可为空
        Objects.requireNonNull(input);
        MessageDigest localMessageDigest = null;
        try {
            // A null algorithm falls back to SHA-256; any other name must be known to a provider
            // or the exception is logged and rethrown.
            localMessageDigest = algorithm == null ? MessageDigest.getInstance("SHA-256") : MessageDigest.getInstance(algorithm);
            localMessageDigest.update(input);
            return localMessageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            KmsLog.ex(e);
            throw e;
        }
    }

    /**
     * 密钥派生算法
     * 输入值：  口令L,KDF算法，salt， 迭代次数，length，需要长度
     * 返回值：  密码
     * 异常：KMS内部异常，返回null
     */
    public static byte[] pbKDF2secretKeySpec(String password, String algorithm, String salt, int iterations, int length, int needUse) throws NoSuchAlgorithmException {
        long time1 = System.currentTimeMillis();
        if (password == null) {
            throw new KmsArgumentException.OutterParameterException("lskf cannot be bull");
        }
        if (password.isEmpty()) {
            throw new KmsArgumentException.OutterParameterException("lskf cannot be empty");
        }

        // The salt becomes bytes in the platform default charset; length is in bits and needUse in
        // bytes, so length 256 with needUse 16 keeps the first 16 of 32 derived bytes, and a
        // needUse above the derived size throws from arraycopy.
        PBEKeySpec pbe = new PBEKeySpec(password.toCharArray(), salt.getBytes(), iterations, length);
        Key secretKey = null;
        try {
            SecretKeyFactory factory = null;
            // Null or "HMAC-SHA256" selects the SHA-256 variant, and every other string, even an
            // unknown one, selects SHA-512.
            if (algorithm == null || "HMAC-SHA256".equals(algorithm)) {
                factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");                                   //密钥
            } else {
                factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            }
            secretKey = factory.generateSecret(pbe);
            byte[] secretKeyByte = new byte[needUse];
            System.arraycopy(secretKey.getEncoded(), 0, secretKeyByte, 0, needUse);
            long time2 = System.currentTimeMillis();
            KmsLog.w(TAG, "pbKDF2secretKeySpec,time consuming: " + (time2 - time1) + "ms");
            return secretKeyByte;
        } catch (NoSuchAlgorithmException e) {
            KmsLog.ex(e);
            throw e;
        } catch (InvalidKeySpecException e) {
            // Unlike NoSuchAlgorithmException, an invalid key spec is swallowed and the method
            // returns null.
            KmsLog.ex(e);
        }
        return null;
    }

    /**
     * 用指定alias的证书对应的公钥来验证字节数组dataBytes的签名是否正确
     *
     * @param certAlias      某个证书对应的AndroidKeyStore别名
     * @param dataBytes      签名的原始字节数据
     * @param signatureBytes dataBytes对应的签名
     * @return 签名是否正确，如果有异常会返回false
     */
    public static boolean signatureVerifyWithCertAlias(String certAlias, byte[] dataBytes, byte[] signatureBytes) {
        try {
            KmsLog.d(TAG, "signatureVerifyWithCertAlias,certAlias: " + certAlias + ",base64 dataBytes: " + Base64.encodeToString(dataBytes, Base64.NO_WRAP)
                    + ",base64 signatureBytes: " + Base64.encodeToString(signatureBytes, Base64.NO_WRAP));
            // 验证传入的alias是否在AndroidKeyStore里面
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(certAlias);
            // The PEM form is fetched only for the log line that follows.
            String pemCertWithAlias = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias(certAlias);
            KmsLog.d(TAG, "signatureVerifyWithCertAlias,cert:|" + certAlias + "| ," + pemCertWithAlias);
            // A missing alias or an alias without a certificate yields null here and a false
            // result.
            if (cert == null) {
                KmsLog.e(TAG, "signatureVerifyWithCertAlias,the given alias |" + certAlias + "| does not exist or does not contain a certificate.");
                return false;
            }
            PublicKey publicKey = cert.getPublicKey();

            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            signature.update(dataBytes);
            // A mismatch returns false, while a malformed signature can throw instead, and the
            // catch below also maps that to false.
            boolean result = signature.verify(signatureBytes);
            KmsLog.d(TAG, "signatureVerifyWithCertAlias,signature.verify result: " + result);
            return result;
        } catch (Exception e) {
            KmsLog.ex(e);
        }
        return false;
    }

    public static String toHex(byte[] data) {
        // Signum 1 reads the bytes as unsigned, and toString(16) drops leading zeros, so the gap
        // is padded to two lowercase digits per byte: {0x00, 0x0F} gives "f", then 3 zeros are
        // padded in to make "000f"; an empty array gives "0".
        String hex = new BigInteger(1, data).toString(16);
        int length = data.length * 2;
        if ((length - hex.length()) > 0) {
            hex = String.format("%0" + (length - hex.length()) + "d", 0) + hex;
        }
        return hex;
    }

}
