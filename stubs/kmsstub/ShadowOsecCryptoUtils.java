/*
 * A stand-in for the device's native library "native-osec-crypto": a Robolectric shadow of
 * com.heytap.osec.kms.kmsnative.OsecCryptoUtils whose 15 native methods delegate to the Java
 * kmsstub.crypto.OsecCrypto (formats described there). Registered in src/test/resources/robolectric.properties
 * (with its package under instrumentedPackages); Robolectric then skips the class's System.loadLibrary.
 */
package kmsstub;

import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import java.util.List;
import kmsstub.crypto.OsecCrypto;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OsecCryptoUtils.class)
public class ShadowOsecCryptoUtils {
    @Implementation
    protected static byte[][] genOsecEccKeyPair() { return OsecCrypto.genOsecEccKeyPair(); }

    @Implementation
    protected static byte[] genOsecAesKey(int ltmk) { return OsecCrypto.genOsecAesKey(ltmk); }

    @Implementation
    protected static byte[] osecEciesEncryptWithCert(byte[] cert, byte[] plain) {
        return OsecCrypto.osecEciesEncryptWithCert(cert, plain);
    }

    // The callers pass (cert, private key PEM, cipher), whatever the declaration names them.
    @Implementation
    protected static byte[] osecEciesDecryptWithCert(byte[] cert, byte[] privateKeyPem, byte[] cipher) {
        return OsecCrypto.osecEciesDecryptWithCert(cert, privateKeyPem, cipher);
    }

    @Implementation
    protected static byte[] osecAesGcmEncrypt(byte[] key, byte[] data) { return OsecCrypto.osecAesGcmEncrypt(key, data); }

    @Implementation
    protected static byte[] osecAesGcmDecrypt(byte[] key, byte[] data) { return OsecCrypto.osecAesGcmDecrypt(key, data); }

    @Implementation
    protected static byte[] genHmacDevice(byte[] key, byte[] data) { return OsecCrypto.genHmacDevice(key, data); }

    // Called as (prf, password, salt, iterations, dkLen bits, output bytes).
    @Implementation
    protected static byte[] pkcs5Pbkdf2WithHmac(String prf, byte[] password, byte[] salt, int iterations,
                                                int dkLenBits, int outBytes) {
        return OsecCrypto.pkcs5Pbkdf2WithHmac(prf, password, salt, iterations, dkLenBits, outBytes);
    }

    @Implementation
    protected static byte[] osecMessageDigest(byte[] data) { return OsecCrypto.osecMessageDigest(data); }

    @Implementation
    protected static byte[] osecCmsSignaturePack(byte[] signature) { return OsecCrypto.osecCmsSignaturePack(signature); }

    @Implementation
    protected static byte[] osecCmsSignatureUnPack(byte[] packed) { return OsecCrypto.osecCmsSignatureUnPack(packed); }

    // Called as (cert PEM, message, DER signature).
    @Implementation
    protected static boolean osecEcdsaVerify(byte[] cert, byte[] message, byte[] signature) {
        return OsecCrypto.osecEcdsaVerify(cert, message, signature);
    }

    @Implementation
    protected static byte[] osecCmsEncryptPack(byte[] aad, byte[] tag, byte[] iv, byte[] ct) {
        return OsecCrypto.osecCmsEncryptPack(aad, tag, iv, ct);
    }

    @Implementation
    protected static List<byte[]> osecCmsEncryptUnPack(byte[] packed) { return OsecCrypto.osecCmsEncryptUnPack(packed); }
}
