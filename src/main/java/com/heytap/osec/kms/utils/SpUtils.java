/*
 * Persists data for the key management code in private SharedPreferences files: a list of
 * intermediate certificate aliases as Gson JSON in one file, and two strings (sk_dae and the lskf
 * version) in another. Each of the two strings is encrypted through KeyStoreAesHelper and stored
 * with its IV. Both strings are also cached in static fields. Save methods write the file and set
 * the cache, getters decrypt from the file only while the cache is empty, and deleteSkDaeInfo
 * blanks the stored sk_dae entries and clears its cache.
 */
package com.heytap.osec.kms.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;
import com.heytap.osec.kms.keystore.KeyStoreAesHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * sp util for kms
 */
public class SpUtils {
    private static final String TAG = "SpUtils";
    /**
     * Process-wide cache of the decrypted sk_dae, set by saveSkDae, filled lazily by getSkDae and
     * cleared by deleteSkDaeInfo.
     */
    private static String skDae;
    /**
     * Process-wide cache of the decrypted lskf version, set by saveLskfVer and getLskfVer; nothing
     * in this class clears it.
     */
    private static String sLskfVer;

    /**
     * Key inside the INTER_CERT_ALIASES file under which the JSON alias list is kept.
     */
    private static final String INTER_CERT_ALIAS_INFO = "interCertAliasList";
    /**
     * Name of the preferences file that holds both encrypted values and their IVs.
     */
    private static final String DAE_FILE = "KeyData";

    private static final String KEY_SK_D_A_E = "sk_d_a_e";
    private static final String KEY_SK_DAE_IV = "iv";
    private static final String KEY_LSKF_VERSION = "lskf_ver";
    private static final String KEY_LSKF_VER_IV = "lskf_ver_iv";
    /**
     * Aliases handed to KeyStoreAesHelper; each value is encrypted and decrypted under the same
     * alias.
     */
    private static final String ALIAS_SK_D_A_E = "sk_d_a_e";
    private static final String ALIAS_LSKF_VERSION = "lskf_ver";
    private static final String INTER_CERT_ALIASES = "inter_cert_aliases";
    private static final String CHARSET = "UTF-8";

    /**
     * A null context, a null list or an empty list is rejected with only a log, so an empty list
     * never overwrites a stored one; deleteInterCertAlias is the way to clear it.
     */
    public static void saveInterCertAlias(Context context, List<String> interCertAlias) {
        if (context == null || interCertAlias == null || interCertAlias.isEmpty()) {
            KmsLog.e(TAG, "saveInterCertInfo,parameter invalid.");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(INTER_CERT_ALIASES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(INTER_CERT_ALIAS_INFO, new Gson().toJson(interCertAlias));
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // getInterCertAlias in this process sees the new list immediately.
        edit.apply();
        KmsLog.d(TAG, "saveInterCertAlias,interCertAliasList:" + interCertAlias.toString());
    }

    /**
     * Returns null when the context is null or nothing is stored. Otherwise it returns the list
     * parsed from JSON, e.g. ["a","b"] gives a two-element list.
     */
    public static List<String> getInterCertAlias(Context context) {
        if (context == null) {
            KmsLog.e(TAG, "getInterCertAlias,parameter invalid.");
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(INTER_CERT_ALIASES, Context.MODE_PRIVATE);
        String interCertAliasStr = sp.getString(INTER_CERT_ALIAS_INFO, null);
        if (interCertAliasStr == null) {
            KmsLog.e(TAG, "getInterCertAlias: fatal error ,No data.");
            return null;
        }
        // The TypeToken keeps the List<String> element type so Gson builds String elements; the
        // cast itself is unchecked.
        List<String> interCertAliasList = (List<String>) new Gson().fromJson(
                interCertAliasStr, TypeToken.get(new TypeToken<List<String>>() {
                }.getType()));
        KmsLog.d(TAG, "getInterCertAlias,interCertAliasList:" + interCertAliasList.toString());
        return interCertAliasList;
    }

    /**
     * Removes the key entirely, so a later getInterCertAlias returns null.
     */
    public static void deleteInterCertAlias(Context context) {
        if (context == null) {
            KmsLog.e(TAG, "deleteInterCertAlias,parameter invalid,context must not be null.");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(INTER_CERT_ALIASES, Context.MODE_PRIVATE);
        sp.edit().remove(INTER_CERT_ALIAS_INFO).apply();
        KmsLog.d(TAG, "deleteInterCertAlias,successful.");
    }

    /**
     * Needs a non-null context and value, since both are used without checks.
     */
    public static void saveSkDae(Context context, String skDaeValue) {
        SharedPreferences sp = context.getSharedPreferences(DAE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The pair's first element is stored as the value and its second as the IV; getSkDae
        // passes them back to decryptData in that order.
        Pair<String, String> pair = KeyStoreAesHelper.encryptText(ALIAS_SK_D_A_E, skDaeValue.getBytes());
        editor.putString(KEY_SK_D_A_E, pair.first);
        editor.putString(KEY_SK_DAE_IV, pair.second);
        editor.apply();
        // Setting the cache lets getSkDae return this value without decrypting.
        skDae = skDaeValue;
        KmsLog.d(TAG, "sk_dae to sp.");
    }

    public static void saveLskfVer(Context context, String lskfVersion) {
        SharedPreferences sp = context.getSharedPreferences(DAE_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Pair<String, String> pair = KeyStoreAesHelper.encryptText(ALIAS_LSKF_VERSION, lskfVersion.getBytes());
        editor.putString(KEY_LSKF_VERSION, pair.first);
        editor.putString(KEY_LSKF_VER_IV, pair.second);
        editor.apply();
        sLskfVer = lskfVersion;
        KmsLog.d(TAG, "lskfVer to sp:" + sLskfVer);
    }

    /**
     * Reads the file only while the cache is null or empty. If either stored string is missing or
     * empty, the cache is returned unchanged, so the result is null or empty.
     */
    public static String getSkDae(Context context) {
        if (TextUtils.isEmpty(skDae)) {
            SharedPreferences sp = context.getSharedPreferences(DAE_FILE, Context.MODE_PRIVATE);
            String encSkDae = sp.getString(KEY_SK_D_A_E, null);
            String encSkDaeIv = sp.getString(KEY_SK_DAE_IV, null);
            // Empty strings count as missing, which is how the blank values written by
            // deleteSkDaeInfo read as no data.
            if (!TextUtils.isEmpty(encSkDae) && !TextUtils.isEmpty(encSkDaeIv)) {
                byte[] skDaeValue = KeyStoreAesHelper.decryptData(ALIAS_SK_D_A_E, encSkDae, encSkDaeIv);
                // UTF-8 is the charset getBytes() stored the value in. Every Java platform supports
                // it, so this catch is not expected to run. If it did, the cache would stay unchanged.
                try {
                    skDae = new String(skDaeValue, CHARSET);
                } catch (UnsupportedEncodingException e) {
                    KmsLog.e(TAG, "getSkDae fail. UnsupportedEncodingException");
                }
                KmsLog.d(TAG, "sk_dae from sp.");
            } else {
                KmsLog.e(TAG, "sk_dae from sp error");
            }
        }
        return skDae;
    }

    /**
     * Same lazy decrypt-and-cache path as getSkDae, using the lskf version keys and alias.
     */
    public static String getLskfVer(Context context) {
        if (TextUtils.isEmpty(sLskfVer)) {
            SharedPreferences sp = context.getSharedPreferences(DAE_FILE, Context.MODE_PRIVATE);
            String encedLskfVersion = sp.getString(KEY_LSKF_VERSION, null);
            String encIv = sp.getString(KEY_LSKF_VER_IV, null);
            if (!TextUtils.isEmpty(encedLskfVersion) && !TextUtils.isEmpty(encIv)) {
                byte[] lskfValue = KeyStoreAesHelper.decryptData(ALIAS_LSKF_VERSION, encedLskfVersion, encIv);
                try {
                    sLskfVer = new String(lskfValue, CHARSET);
                } catch (UnsupportedEncodingException e) {
                    KmsLog.e(TAG, "getLskfVer fail. UnsupportedEncodingException");
                }
                KmsLog.d(TAG, "lskfVer from sp:" + sLskfVer);
            } else {
                KmsLog.e(TAG, "lskfVer from sp error");
            }
        }
        return sLskfVer;
    }

    /**
     * Returns false only for a null context. Otherwise it overwrites both entries with empty
     * strings rather than removing them, which getSkDae treats as absent.
     */
    public static boolean deleteSkDaeInfo(Context context) {
        if (context == null) {
            KmsLog.e(TAG, "deleteSkDae,parameter invalid,context must not be null.");
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(DAE_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_SK_D_A_E, "").putString(KEY_SK_DAE_IV, "").apply();
        KmsLog.w(TAG, "deleteSkDae,successful.");
        // Without clearing the cache, getSkDae would keep returning the old value, because it only
        // reads the file when the cache is empty.
        skDae = null;
        return true;
    }

}
