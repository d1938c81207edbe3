/*
 * Exposes a native crypto library as static methods for key generation, certificate-based ECIES
 * encryption, AES-GCM, HMAC, PBKDF2, digests, CMS signature and envelope packing, and ECDSA
 * verification. Each method is declared native, so its behaviour, including what it returns on
 * failure, is defined by the loaded library.
 */
package com.heytap.osec.kms.kmsnative;

import java.util.List;

public class OsecCryptoUtils {
    static {
        // Runs once when the class is initialized. If the library cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and no method of this class can be called.
        System.loadLibrary("native-osec-crypto");
    }

    public static native byte[][] genOsecEccKeyPair();
    public static native byte[] genOsecAesKey(int ltmk);

    public static native byte[] osecEciesEncryptWithCert(byte[] ceCertByteBase64, byte[] plainMessage);
    public static native byte[] osecEciesDecryptWithCert(byte[] ceCertByteBase64, byte[] cipherMessage,
                                                         byte[] privateKeyByte);

    public static native byte[] osecAesGcmEncrypt(byte[] key,byte[] data);
    public static native byte[] osecAesGcmDecrypt(byte[] key,byte[] data);

    public static native byte[] genHmacDevice(byte[] key, byte[] salt);

    public static native byte[] pkcs5Pbkdf2WithHmac(String password, byte[] salt, byte[] key, int derivedKeyLength, int hmacHashLength, int iterationCount);

    public static native byte[] osecMessageDigest(byte[] data);

    public static native byte[] osecCmsSignaturePack(byte[] signature);
    public static native byte[] osecCmsSignatureUnPack(byte[] unpackData);

    public static native boolean osecEcdsaVerify(byte[] sourceByte,byte[] signatureByte,byte[] x509EncodeKeyByte);

    public static native byte[] osecCmsEncryptPack(byte[] plainContent, byte[] nonceTee, byte[] eccKeyEncrypted, byte[] ceCertByteBase64);
    public static native List<byte[]> osecCmsEncryptUnPack(byte[] packedContent);

}
