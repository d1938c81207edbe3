package com.heytap.osec.kms.utils.certchainverify;

import android.content.Context;

import com.heytap.osec.kms.exception.CheckCertChainException;
import com.heytap.osec.kms.utils.KmsLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * X.509 handling of the KMS service: the bundled root certificates, PEM parsing and PKIX checks of
 * the chains the KMS server sends.
 */
public final class KmsX509CertManager {
    private static final String TAG = "KmsX509CertManager";

    /**
     * Root certificates of the KMS server, shipped with the app as a Java resource
     * (src/main/resources/kms/root_certs.pem): one or more PEM (or DER) certificates.
     */
    public static final String ROOT_CERTS_FILE = "kms/root_certs.pem";

    private KmsX509CertManager() {
    }

    /**
     * @return the root certificates, or null when the file is missing, unreadable or empty
     */
    public static List<X509Certificate> loadRootCertsFromFile(Context context) {
        try (InputStream in = context.getClassLoader().getResourceAsStream(ROOT_CERTS_FILE)) {
            if (in == null) {
                KmsLog.e(TAG, "loadRootCertsFromFile, not found: " + ROOT_CERTS_FILE);
                return null;
            }
            List<X509Certificate> roots = new ArrayList<>();
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                roots.add((X509Certificate) cert);
            }
            return roots.isEmpty() ? null : roots;
        } catch (Exception e) {
            KmsLog.ex(TAG, "loadRootCertsFromFile", e);
            return null;
        }
    }

    public static X509Certificate getX509Certificate(String pem) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks that chain[0] (the leaf) chains through the following intermediates, in the server's
     * order, to one of anchors. A root the server appends to the chain is not checked again.
     *
     * @return the intermediates (chain without the leaf), in the server's order
     */
    public static List<X509Certificate> checkCertChainTrusted(List<X509Certificate> anchors, List<X509Certificate> chain)
            throws CheckCertChainException.CertChainVerifyException {
        if (anchors == null || anchors.isEmpty() || chain == null || chain.isEmpty()) {
            throw new CheckCertChainException.CertChainVerifyException("no anchors or empty chain");
        }
        try {
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            for (X509Certificate anchor : anchors) {
                trustAnchors.add(new TrustAnchor(anchor, null));
            }
            List<X509Certificate> path = new ArrayList<>(chain);
            path.removeAll(anchors);
            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
            return new ArrayList<>(chain.subList(1, chain.size()));
        } catch (GeneralSecurityException e) {
            KmsLog.ex(TAG, "checkCertChainTrusted", e);
            throw new CheckCertChainException.CertChainVerifyException(e.getMessage());
        }
    }
}
