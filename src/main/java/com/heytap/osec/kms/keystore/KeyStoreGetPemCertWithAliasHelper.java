package com.heytap.osec.kms.keystore;

import android.util.Base64;

import com.heytap.osec.kms.utils.KmsLog;

import java.security.KeyStore;
import java.security.cert.Certificate;

public class KeyStoreGetPemCertWithAliasHelper {
    public static final String TAG = "KeyStoreGetPemCertWithAliasHelper";
    /**
     * Get the certificate stored under the alias in the AndroidKeyStore as a PEM string,
     * wrapped in "-----BEGIN CERTIFICATE-----" / "-----END CERTIFICATE-----" lines.
     *
     * @param alias key and cert alias
     * @return String pem, or null if the alias is not contained or loading fails
     */
    public static String getPemCertWithAlias(
            String alias) throws IllegalArgumentException {
        // keystore ecc key pair
        String pemCert = null;
        try {
            KeyStore android_keystore = KeyStore.getInstance("AndroidKeyStore");
            android_keystore.load(null);
            if (!android_keystore.containsAlias(alias)) {
                KmsLog.e("getPemCertWithAlias,fail, not contains this cert alias:" + alias);
                throw new IllegalArgumentException(
                        "AndroidKeyStore not contains cert alias:" + alias);
            } else {
                StringBuilder pemCertBuilder = new StringBuilder();
                // add pem certificate
                Certificate cert = android_keystore.getCertificate(alias);
                pemCertBuilder.append("-----BEGIN CERTIFICATE-----\n");
                // NO_WRAP puts the whole base64 body on one line between the markers instead of
                // breaking it into lines.
                pemCertBuilder.append(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP));
                pemCertBuilder.append("\n-----END CERTIFICATE-----");
                pemCert = pemCertBuilder.toString();
                KmsLog.d(TAG,"getPemCertWithAlias,success,cert alias: " + alias + " ,pemCert:" + pemCert);
            }
        } catch (Exception e) {
           KmsLog.ex(e);
        }

        return pemCert;
    }


}
