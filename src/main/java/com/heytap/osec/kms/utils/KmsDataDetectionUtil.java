/*
 * Reports whether the KMS enrolment and CMK material is present in AndroidKeyStore and shared
 * preferences, and whether the stored device certificates name a given account and device. Each
 * alias lookup opens and loads the keystore afresh, so the checks share no state and can be called
 * in any order. isKmsInit needs both presence checks to pass.
 */
package com.heytap.osec.kms.utils;

import android.content.Context;
import android.text.TextUtils;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * Checks of the KMS data kept on the device. Type 1 data is the enrolment material (service,
 * account and device certificates, the DAI key pair, the wrapped DAE private key and the
 * intermediate certificates); type 2 data is the CMK. Keystore errors count as "not there".
 */
public final class KmsDataDetectionUtil {
    private static final String TAG = "KmsDataDetectionUtil";
    /**
     * All seven fixed aliases must be present before the per-device intermediate aliases from
     * preferences are looked at.
     */
    private static final String[] TYPE1_ALIASES = {"KmsCertCe", "KmsCertCi", "KmsCertAe", "KmsCertAi",
            "KmsCertDai", "KmsCertDae", "EcKeyPairDai"};

    private KmsDataDetectionUtil() {
    }

    public static boolean isAliasContains(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before containsAlias; otherwise the call throws, and
            // the catch turns that into false.
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            KmsLog.ex(e);
            return false;
        }
    }

    public static boolean isExistsType1Data(Context context) {
        // Stops at the first missing alias, so the log names only that one.
        for (String alias : TYPE1_ALIASES) {
            if (!isAliasContains(alias)) {
                KmsLog.d(TAG, "isExistsType1Data, missing " + alias);
                return false;
            }
        }
        try {
            List<String> interCertAliases = SpUtils.getInterCertAlias(context);
            // An empty alias list passes this check, and the loop below then finds nothing
            // missing.
            if (interCertAliases == null || TextUtils.isEmpty(SpUtils.getSkDae(context))) {
                KmsLog.d(TAG, "isExistsType1Data, no inter cert aliases or sk_dae");
                return false;
            }
            for (String alias : interCertAliases) {
                if (!isAliasContains(alias)) {
                    KmsLog.d(TAG, "isExistsType1Data, missing " + alias);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            KmsLog.ex(e);
            return false;
        }
    }

    /**
     * The stored device certificates belong to this account and device: their subject common names
     * are ssoid + "_i." / "_e." + deviceId + ".omkms", as requested in AddDeviceReqCert.
     */
    public static boolean checkType1DataTrust(String ssoid, String deviceId) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String cnDai = commonName((X509Certificate) keyStore.getCertificate("KmsCertDai"));
            String cnDae = commonName((X509Certificate) keyStore.getCertificate("KmsCertDae"));
            // Example: ssoid "42" and deviceId "d1" need CNs "42_i.d1.omkms" and "42_e.d1.omkms".
            // A missing certificate gives a null CN, which never matches.
            boolean trusted = (ssoid + "_i." + deviceId + ".omkms").equals(cnDai)
                    && (ssoid + "_e." + deviceId + ".omkms").equals(cnDae);
            KmsLog.d(TAG, "checkType1DataTrust: " + trusted);
            return trusted;
        } catch (Exception e) {
            KmsLog.ex(e);
            return false;
        }
    }

    public static boolean isExistsType2LocalData(Context context) {
        return isAliasContains("KmsCmk");
    }

    public static boolean isKmsInit(Context context) {
        // The CMK alias is checked only once the type 1 data is complete.
        return isExistsType1Data(context) && isExistsType2LocalData(context);
    }

    private static String commonName(X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        // Only the first CN of the subject counts; a subject without a CN gives null.
        RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }
}
