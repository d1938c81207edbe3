/*
 * Removes the KMS key material and local records kept on the device. Each fixed alias in
 * AndroidKeyStore is deleted only when KmsDataDetectionUtil reports it present, and SpUtils-held
 * records and the LocalCacheManager cache are cleared after that. clearAllLocalData wipes the full
 * set of aliases, and clearType2LocalData wipes only the CMK and the Open ID app key plus the
 * cache. In both, the return value is the cache-clear result, and any exception is logged and
 * turned into false.
 */
package com.heytap.osec.kms.utils;

import android.content.Context;

import com.heytap.osec.kms.service.whitelist.db.LocalCacheManager;

import java.security.KeyStore;
import java.util.List;

public class KmsLocalDataCleanUtil {
    private static final String TAG = "KmsLocalDataCleanUtil";

    /**
     * 清除本地存储的所有数据，包括 KeyStore 中的 Alias 和 本地 Sp
     * @param context context
     * @return true为删除成功，false 为删除失败
     */
    public static boolean clearAllLocalData(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with no stream or password, before deleteEntry can
            // be called on it.
            keyStore.load(null);

            //CMK
            if (KmsDataDetectionUtil.isAliasContains("KmsCmk")) {
                keyStore.deleteEntry("KmsCmk");
            }

            //KmsCertCi
            if (KmsDataDetectionUtil.isAliasContains("KmsCertCi")) {
                keyStore.deleteEntry("KmsCertCi");
            }

            //KmsCertCe
            if (KmsDataDetectionUtil.isAliasContains("KmsCertCe")) {
                keyStore.deleteEntry("KmsCertCe");
            }

            //KmsCertAi
            if (KmsDataDetectionUtil.isAliasContains("KmsCertAi")) {
                keyStore.deleteEntry("KmsCertAi");
            }

            //KmsCertAe
            if (KmsDataDetectionUtil.isAliasContains("KmsCertAe")) {
                keyStore.deleteEntry("KmsCertAe");
            }

            //KmsCertDai
            if (KmsDataDetectionUtil.isAliasContains("KmsCertDai")) {
                keyStore.deleteEntry("KmsCertDai");
            }

            //KmsCertDae
            if (KmsDataDetectionUtil.isAliasContains("KmsCertDae")) {
                keyStore.deleteEntry("KmsCertDae");
            }

            //EC_KEY_PAIR_DAI              //设备密钥
            if (KmsDataDetectionUtil.isAliasContains("EcKeyPairDai")) {
                keyStore.deleteEntry("EcKeyPairDai");
            }

            //OPEN_ID_APP_KEY              //Open Id应用密钥
            if (KmsDataDetectionUtil.isAliasContains("OpenIdAppKey")) {
                keyStore.deleteEntry("OpenIdAppKey");
            }

            //sk_d_a_e
            if (KmsDataDetectionUtil.isAliasContains("sk_d_a_e")) {
                keyStore.deleteEntry("sk_d_a_e");
            }

            // Without a context the SpUtils step is skipped, so intermediate certificate aliases
            // recorded there stay in the KeyStore, yet the same context is still handed to
            // LocalCacheManager.getInstance below.
            if (context != null){
                SpUtils.deleteSkDaeInfo(context);
                //中间证书
                List<String> interCertAliasList = SpUtils.getInterCertAlias(context);
                if (interCertAliasList != null) {
                    for (String alias : interCertAliasList) {
                        if (KmsDataDetectionUtil.isAliasContains(alias)) {
                            keyStore.deleteEntry(alias);
                        }
                    }
                }
                SpUtils.deleteInterCertAlias(context);
            }

            // Only the cache clear decides the result; the KeyStore and SpUtils steps signal
            // failure only by throwing.
            boolean ret = LocalCacheManager.getInstance(context).clear();
            KmsLog.d(TAG,"clearAllLocalData, ret:"+ret);
            return ret;
        } catch (Exception e) {
            // A failure partway leaves the earlier deletions in place and still reports false.
            KmsLog.ex(e);
        }

        return false;
    }

    /**
     * 清除 Type 2 类型漫游所产生的本地数据
     *
     * @param context
     * @return 是否删除成功
     */
    public static boolean clearType2LocalData(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            //CMK
            if (KmsDataDetectionUtil.isAliasContains("KmsCmk")) {
                KmsLog.d(TAG, "clearType2LocalData, delete CMK in keystore.");
                keyStore.deleteEntry("KmsCmk");
            }

            //OPEN_ID_APP_KEY              //Open Id应用密钥
            if (KmsDataDetectionUtil.isAliasContains("OpenIdAppKey")) {
                KmsLog.d(TAG, "clearType2LocalData, delete OPEN_ID_APP_KEY in KeyStore");
                keyStore.deleteEntry("OpenIdAppKey");
            }

            //清除本地缓存
            boolean ret = LocalCacheManager.getInstance(context).clear();
            KmsLog.d(TAG,"clearType2LocalData, ret:"+ret);
            return ret;
        } catch (Exception e) {
            KmsLog.ex(e);
        }

        return false;
    }

}
