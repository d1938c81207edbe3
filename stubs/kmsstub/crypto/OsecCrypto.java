/*
 * A stand-in for the device's native crypto library "native-osec-crypto" (behind
 * com.heytap.osec.kms.kmsnative.OsecCryptoUtils), which cannot be had. Same methods, done in Java with
 * JCA and spongycastle; the app reaches it through kmsstub.ShadowOsecCryptoUtils and the local KMS server
 * calls it directly, so both ends share these formats (the native library's own formats are unknown):
 *  - keys: P-256; public key PEM "PUBLIC KEY" (X.509 SubjectPublicKeyInfo), private key PEM "PRIVATE KEY"
 *    (PKCS#8), ASCII. A certificate argument is PEM or DER bytes, or Base64 of the DER.
 *  - ECIES: 65-byte uncompressed ephemeral P-256 point || 12-byte IV || AES-256-GCM ciphertext || 16-byte
 *    tag; the AES key is HKDF-SHA256(ikm = ECDH secret, salt = ephemeral point, info = "OSEC-ECIES" ||
 *    recipient point).
 *  - AES-GCM: 12-byte random IV || ciphertext || 16-byte tag, no AAD.
 *  - signature pack: DER SEQUENCE { AlgorithmIdentifier ecdsa-with-SHA256, OCTET STRING DER signature }.
 *  - encrypt pack: DER SEQUENCE { AlgorithmIdentifier aes256-GCM, OCTET STRING x 4 } (aad, tag, iv, ct).
 * As native code would, a method gives null (false for the verify) when its input is unusable.
 */
package kmsstub.crypto;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.HKDFBytesGenerator;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.HKDFParameters;
import org.spongycastle.crypto.params.KeyParameter;

public final class OsecCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] ECIES_INFO = "OSEC-ECIES".getBytes(StandardCharsets.US_ASCII);

    private OsecCrypto() {}

    /** New P-256 key pair: {public key PEM, private key PEM}. */
    public static byte[][] genOsecEccKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            KeyPair kp = g.generateKeyPair();
            return new byte[][] {pem("PUBLIC KEY", kp.getPublic().getEncoded()),
                    pem("PRIVATE KEY", kp.getPrivate().getEncoded())};
        } catch (Exception e) {
            return null;
        }
    }

    /** bits/8 random bytes (the callers ask for 256 bits and use 32 bytes). */
    public static byte[] genOsecAesKey(int bits) {
        byte[] key = new byte[bits / 8];
        RANDOM.nextBytes(key);
        return key;
    }

    /** ECIES (format above) of plain to the public key of cert (PEM bytes). */
    public static byte[] osecEciesEncryptWithCert(byte[] cert, byte[] plain) {
        try {
            ECPublicKey to = (ECPublicKey) certificate(cert).getPublicKey();
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(to.getParams(), RANDOM);
            KeyPair eph = g.generateKeyPair();
            byte[] ephPoint = point((ECPublicKey) eph.getPublic());
            byte[] key = eciesKey(eph.getPrivate(), to, ephPoint, point(to));
            byte[] body = osecAesGcmEncrypt(key, plain);
            return concat(ephPoint, body);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens osecEciesEncryptWithCert's output; the callers pass (cert PEM, private key PEM, cipher). */
    public static byte[] osecEciesDecryptWithCert(byte[] cert, byte[] privateKeyPem, byte[] cipher) {
        try {
            ECPublicKey own = (ECPublicKey) certificate(cert).getPublicKey();
            int n = point(own).length;
            byte[] ephPoint = Arrays.copyOf(cipher, n);
            int len = (n - 1) / 2;
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(ephPoint, 1, 1 + len)),
                    new BigInteger(1, Arrays.copyOfRange(ephPoint, 1 + len, n)));
            PublicKey eph = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, own.getParams()));
            byte[] key = eciesKey(privateKey(privateKeyPem), eph, ephPoint, point(own));
            return osecAesGcmDecrypt(key, Arrays.copyOfRange(cipher, n, cipher.length));
        } catch (Exception e) {
            return null;
        }
    }

    /** AES-GCM under key (16/24/32 bytes): IV || ciphertext || tag. */
    public static byte[] osecAesGcmEncrypt(byte[] key, byte[] data) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return concat(iv, c.doFinal(data));
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens osecAesGcmEncrypt's output; null if the tag does not check. */
    public static byte[] osecAesGcmDecrypt(byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            return c.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** HMAC-SHA256(key, data). */
    public static byte[] genHmacDevice(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PBKDF2 as the callers call it: (prf, password bytes, salt, iterations, dkLen in bits, outBytes);
     * HMAC-SHA256 for prf null or "HMAC-SHA256", else HMAC-SHA512 (as KmsUtils.pbKDF2secretKeySpec);
     * gives the first outBytes bytes of the dkLen-bit key (PBKDF2 output is prefix-stable, so only those
     * are computed).
     */
    public static byte[] pkcs5Pbkdf2WithHmac(String prf, byte[] password, byte[] salt, int iterations,
                                             int dkLenBits, int outBytes) {
        try {
            Digest d = prf == null || "HMAC-SHA256".equals(prf) ? new SHA256Digest() : new SHA512Digest();
            PKCS5S2ParametersGenerator g = new PKCS5S2ParametersGenerator(d);
            g.init(password, salt, iterations);
            return ((KeyParameter) g.generateDerivedParameters(outBytes * 8)).getKey();
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA-256(data). */
    public static byte[] osecMessageDigest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** Wraps a DER ECDSA signature: SEQUENCE { ecdsa-with-SHA256, OCTET STRING sig }. */
    public static byte[] osecCmsSignaturePack(byte[] signature) {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256));
            v.add(new DEROctetString(signature));
            return new DERSequence(v).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** Gives back the DER signature inside an osecCmsSignaturePack output. */
    public static byte[] osecCmsSignatureUnPack(byte[] packed) {
        try {
            return ASN1OctetString.getInstance(ASN1Sequence.getInstance(packed).getObjectAt(1)).getOctets();
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA256withECDSA check of the DER signature over message with cert's key; callers pass (cert PEM, message, sig). */
    public static boolean osecEcdsaVerify(byte[] cert, byte[] message, byte[] signature) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(certificate(cert).getPublicKey());
            s.update(message);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** Packs the four AES-GCM parts as KmsDaemonService passes them: (aad, tag, iv, ct). */
    public static byte[] osecCmsEncryptPack(byte[] aad, byte[] tag, byte[] iv, byte[] ct) {
        try {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes256_GCM));
            for (byte[] part : new byte[][] {aad, tag, iv, ct}) {
                v.add(new DEROctetString(part));
            }
            return new DERSequence(v).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** Unpacks osecCmsEncryptPack's output: List{aad, tag, iv, ct}, in the order they were packed. */
    public static List<byte[]> osecCmsEncryptUnPack(byte[] packed) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(packed);
            List<byte[]> parts = new ArrayList<>();
            for (int i = 1; i < 5; i++) {
                parts.add(ASN1OctetString.getInstance(seq.getObjectAt(i)).getOctets());
            }
            return parts;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] eciesKey(PrivateKey own, PublicKey other, byte[] ephPoint, byte[] toPoint) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(own);
            ka.doPhase(other, true);
            HKDFBytesGenerator h = new HKDFBytesGenerator(new SHA256Digest());
            h.init(new HKDFParameters(ka.generateSecret(), ephPoint, concat(ECIES_INFO, toPoint)));
            byte[] key = new byte[32];
            h.generateBytes(key, 0, key.length);
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uncompressed point 04 || X || Y, coordinates padded to the field size. */
    private static byte[] point(ECPublicKey k) {
        int len = (k.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] out = new byte[1 + 2 * len];
        out[0] = 4;
        fixed(k.getW().getAffineX(), out, 1, len);
        fixed(k.getW().getAffineY(), out, 1 + len, len);
        return out;
    }

    private static void fixed(BigInteger v, byte[] out, int off, int len) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    private static java.security.cert.X509Certificate certificate(byte[] cert) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        String s = new String(cert, StandardCharsets.ISO_8859_1);
        byte[] der = s.contains("-----BEGIN") || (cert.length > 0 && cert[0] == 0x30) ? cert : Base64.getMimeDecoder().decode(s);
        return (java.security.cert.X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }

    private static PrivateKey privateKey(byte[] pem) throws Exception {
        String s = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(s)));
    }

    private static byte[] pem(String type, byte[] der) {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
