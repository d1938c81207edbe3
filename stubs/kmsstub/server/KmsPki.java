/*
 * A stand-in for the KMS server (small, local): its PKI. The root CA is fixed (kms_root_ca.key.pem and
 * kms_root_ca.cert.pem beside this file; the app trusts the same certificate from src/main/resources/
 * kms/root_certs.pem). At start an issuing CA is made under it, and every further certificate (CE, CI,
 * the per-account AE/AI, the device DAE/DAI from the device's CSRs) is issued by that issuing CA.
 * Keys are P-256 made by kmsstub.crypto.OsecCrypto, so their PEMs are in the formats it reads.
 */
package kmsstub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import kmsstub.crypto.OsecCrypto;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

final class KmsPki {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 3600 * 1000;

    /** A key of the server with its certificate: the private key as PEM (for OsecCrypto) and as a JCA key. */
    static final class Entity {
        final String privPem;
        final PrivateKey key;
        final String cert;

        Entity(String privPem, PrivateKey key, String cert) {
            this.privPem = privPem;
            this.key = key;
            this.cert = cert;
        }
    }

    private final X500Name caName = new X500Name("O=KMS stand-in, CN=KMS Stand-in Issuing CA");
    private final PrivateKey caKey;
    private final PublicKey caPub;
    /** The issuing CA's certificate (PEM), the one intermediate of every chain. */
    final String caCert;

    KmsPki(File dir) throws Exception {
        PrivateKey rootKey = privateKey(new String(Files.readAllBytes(new File(dir, "kms_root_ca.key.pem").toPath()), StandardCharsets.US_ASCII));
        X509Certificate root;
        try (InputStream in = new FileInputStream(new File(dir, "kms_root_ca.cert.pem"))) {
            root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        byte[][] pair = OsecCrypto.genOsecEccKeyPair();
        caKey = privateKey(new String(pair[1], StandardCharsets.US_ASCII));
        caPub = publicKey(new String(pair[0], StandardCharsets.US_ASCII));
        caCert = issue(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), rootKey, root.getPublicKey(),
                caName, caPub, true);
    }

    /** A new key with a certificate for "O=KMS stand-in, CN=cn" issued by the issuing CA. */
    Entity entity(String cn) throws Exception {
        byte[][] pair = OsecCrypto.genOsecEccKeyPair();
        String priv = new String(pair[1], StandardCharsets.US_ASCII);
        return new Entity(priv, privateKey(priv), issue(caName, caKey, caPub, new X500Name("O=KMS stand-in, CN=" + cn),
                publicKey(new String(pair[0], StandardCharsets.US_ASCII)), false));
    }

    /**
     * Issues a certificate for a PEM PKCS#10 request, keeping its subject; null when the request is not
     * one, its signature does not check (no proof of the key) or its common name is not cn.
     */
    String fromCsr(String csrPem, String cn) {
        try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded()));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pub))) {
                return null;
            }
            RDN[] cns = csr.getSubject().getRDNs(BCStyle.CN);
            if (cns.length != 1 || !cn.equals(IETFUtils.valueToString(cns[0].getFirst().getValue()))) {
                return null;
            }
            return issue(caName, caKey, caPub, csr.getSubject(), pub, false);
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA256withECDSA (DER) over the parts joined. */
    static byte[] sign(PrivateKey key, byte[]... parts) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        for (byte[] part : parts) {
            s.update(part);
        }
        return s.sign();
    }

    private static String issue(X500Name issuer, PrivateKey issuerKey, PublicKey issuerPub, X500Name subject,
                                PublicKey pub, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM),
                new Date(now - DAY), new Date(now + 5 * 365 * DAY), subject, pub);
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, ca ? new BasicConstraints(0) : new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                : KeyUsage.digitalSignature | KeyUsage.keyAgreement));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(pub));
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuerPub));
        byte[] der = b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)).getEncoded();
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END CERTIFICATE-----\n";
    }

    private static byte[] pemBody(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
    }

    private static PrivateKey privateKey(String pem) throws Exception {
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pemBody(pem)));
    }

    private static PublicKey publicKey(String pem) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pemBody(pem)));
    }
}
