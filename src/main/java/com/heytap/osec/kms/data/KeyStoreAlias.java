/*
 * Collects the string names used as keystore entry aliases for certificates, keys, the CMK and an
 * app key, plus the provider name AndroidKeyStore. Keeping them in one place lets code that stores
 * entries and code that loads them agree on the same aliases.
 */
package com.heytap.osec.kms.data;

public class KeyStoreAlias {
    public static final String CERT_AE = "KmsCertAe";

    public static final String CERT_AI = "KmsCertAi";

    public static final String CERT_CE = "KmsCertCe";

    public static final String CERT_CI = "KmsCertCi";

    public static final String CERT_DAE = "KmsCertDae";

    public static final String CERT_DAI = "KmsCertDai";

    public static final String CMK = "KmsCmk";

    public static final String EC_KEY_SK_D_A_E = "sk_d_a_e";

    public static final String EC_KEY_PAIR_DAI = "EcKeyPairDai";

    public static final String OPEN_ID_APP_KEY = "OpenIdAppKey";

    public static final String PROVIDER = "AndroidKeyStore";

}
