package com.heytap.osec.kms.utils;

import android.util.Base64;

import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * PKCS#10 request for a key pair held as PEM text (not in AndroidKeyStore). The request has the
 * same form as OsecKeyStoreCsrHelper's: subject "CN=name, O=ExampleCorp, OU=OSEC", a critical
 * basicConstraints extension request, signed SHA256withECDSA.
 */
public final class CsrHelper {
    private CsrHelper() {
    }

    /**
     * @param pemKeyPair [0] the public key ("PUBLIC KEY"), [1] the private key ("EC PRIVATE KEY"
     *                   or "PRIVATE KEY")
     * @return the request as PEM text
     */
    public static String generateCSR(List<String> pemKeyPair, String commonName) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(readPem(pemKeyPair.get(0)).getContent()));
        PemObject privatePem = readPem(pemKeyPair.get(1));
        // A SEC1 "EC PRIVATE KEY" is wrapped as PKCS#8 with the curve of the public key.
        byte[] pkcs8 = "EC PRIVATE KEY".equals(privatePem.getType())
                ? new PrivateKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()).getAlgorithm(),
                ASN1Primitive.fromByteArray(privatePem.getContent())).getEncoded() : privatePem.getContent();
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                new X500Name("CN=" + commonName + ", O=ExampleCorp, OU=OSEC"), publicKey);
        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        extensionsGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
        PKCS10CertificationRequest csr = builder.build(new OsecKeyStoreCsrHelper.JCESigner(privateKey, "SHA256withECDSA"));
        return "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.encodeToString(csr.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE REQUEST-----\n";
    }

    private static PemObject readPem(String pem) throws Exception {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            return reader.readPemObject();
        }
    }
}
