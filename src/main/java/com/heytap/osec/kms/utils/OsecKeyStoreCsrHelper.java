/*
 * Creates a fresh EC key pair in AndroidKeyStore under a given alias and returns a PEM-framed
 * PKCS#10 certificate signing request for its public key. generateCSR gives Spongy Castle's
 * request builder a JCESigner, and the builder writes the bytes to be signed into the signer's
 * buffer and then asks for the signature, which the signer produces with the KeyStore private key
 * through the JCA Signature API. On any failure generateCSR returns null instead of throwing.
 */
package com.heytap.osec.kms.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class OsecKeyStoreCsrHelper {

    /**
     * 证书中的公共名称
     */
    private final static String CN_PATTERN = "CN=%s, O=ExampleCorp, OU=OSEC";

    /**
     * 默认的签名算法
     */
    private final static String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withECDSA";

    /**
     * Lets Spongy Castle's builder sign with a JCA Signature; each instance gathers every byte
     * written to its stream and signs the whole buffer in one call.
     */
    public static class JCESigner implements ContentSigner {

        /**
         * 算法表
         */
        private static Map<String, AlgorithmIdentifier> ALGOS = new HashMap<>();

        /**
         * 输出流
         */
        private ByteArrayOutputStream outputStream;

        /**
         * JCE api
         */
        private Signature signature;

        /**
         * 签名算法
         */
        private String mAlgo;

        static {
            ALGOS.put("SHA256withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2")));
        }

        public JCESigner(PrivateKey key, String algo) {
            // Lowercasing makes the lookup case-insensitive, so "SHA256WithECDSA" still finds the
            // entry in ALGOS.
            mAlgo = algo.toLowerCase();
            try {
                outputStream = new ByteArrayOutputStream();
                signature = Signature.getInstance(algo);
                signature.initSign(key);
            } catch (GeneralSecurityException ex) {
                // Checked security errors become unchecked here, so a bad key or an unknown
                // algorithm fails at construction.
                throw new IllegalArgumentException(ex.getMessage());
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // The builder reads this to record the algorithm in the request, so an unregistered
            // algorithm fails only here, after the Signature has already been initialised.
            AlgorithmIdentifier algo = ALGOS.get(mAlgo);
            if (algo != null) {
                return algo;
            }
            throw new IllegalArgumentException("Does not support algo: " + mAlgo);
        }

        @Override
        public OutputStream getOutputStream() {
            return outputStream;
        }

        @Override
        public byte[] getSignature() {
            try {
                // The whole buffer is signed at once; on error the exception is logged and null is
                // returned.
                signature.update(outputStream.toByteArray());
                return signature.sign();
            } catch (GeneralSecurityException ex) {
                KmsLog.ex(ex);
            }
            return null;
        }
    }

    /**
     * 生成 CSR
     *
     * @param commonName 证书中公共名项目
     * @param alias      keystore中csr对应的别名
     * @return 生成CSR字符串
     * @throws IOException 生成异常
     */
    public static String generateCSR(
            String commonName,
            String alias) throws IOException, OperatorCreationException {
        String startWith = "-----BEGIN CERTIFICATE REQUEST-----\n";
        String endWith = "-----END CERTIFICATE REQUEST-----\n";
        String csrSubjectName = "CN=" + commonName + ", O=ExampleCorp, OU=OSEC";
        // The key pair is created inside AndroidKeyStore under the given alias, for signing and
        // verifying with SHA-256 only. This matches the SHA256withECDSA signer built from the
        // private key.
        try {
            // keyPairGenerator
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance
                    (KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // 参数构造器
            AlgorithmParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build();
            // 初始化生成器
            keyPairGenerator.initialize(spec);
            // 产生密钥对
            KeyPair pair = keyPairGenerator.generateKeyPair();
            // 签名者
            JCESigner signer = new JCESigner(pair.getPrivate(), DEFAULT_SIGNATURE_ALGORITHM);
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                    new X500Name(csrSubjectName), pair.getPublic());
            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
            // The request asks for a critical basicConstraints extension marking the subject as a
            // CA, carried in the PKCS#9 extensionRequest attribute.
            extensionsGenerator.addExtension(
                    Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                    extensionsGenerator.generate());
            // 构造 csr
            PKCS10CertificationRequest csr = builder.build(signer);
            // 编码并 base64
            StringBuilder sb = new StringBuilder();
            sb.append(startWith);
            // With Base64.DEFAULT the output is wrapped into lines and ends with a newline, so the
            // END marker starts on a line of its own.
            sb.append(Base64.encodeToString(csr.getEncoded(), Base64.DEFAULT));
            sb.append(endWith);
            return sb.toString();
        }catch(NoSuchAlgorithmException ex){
            KmsLog.ex(ex);
        }catch(Exception ex){
            KmsLog.ex(ex);
        }
        return null;
    }
}
