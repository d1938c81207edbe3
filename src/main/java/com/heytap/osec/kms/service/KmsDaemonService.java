/*
 * Runs a bound service whose binder lets verified client packages enroll this device with a
 * key-management server, unlock a master key (CMK) protected by the lock-screen secret (lskf),
 * change that secret, and obtain per-app keys. Work moves through asynchronous RPC callbacks:
 * reqKmsInstance, getServerCertChain, addDeviceInit, the client's setSmsCode, addDeviceDon,
 * getLskfConfig, then downLoadCmk or uploadAndDownloadCmk, and finally the whitelist and app-key
 * batch loop. Static maps keyed by calling package and fields such as mCallingPkgName, mLskfGen
 * and interfaceTag carry state between steps. Most results reach clients only through IKmsCallback
 * objects registered per package, so registerCallBack must come first.
 */
package com.heytap.osec.kms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.heytap.openid.util.EnDecodeUtils;
import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.IKmsCallback;
import com.heytap.osec.kms.IKmsDaemonService;
import com.heytap.osec.kms.IKmsResponse;
import com.heytap.osec.kms.OsecKeyStore;
import com.heytap.osec.kms.callback.IKmsRpcCallBackListener;
import com.heytap.osec.kms.data.AndroidDeviceInfo;
import com.heytap.osec.kms.data.BrandInfo;
import com.heytap.osec.kms.data.InitOsecKmsCach;
import com.heytap.osec.kms.data.ThreeSegmentStatusCode;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.exception.KmsKeyStoreException;
import com.heytap.osec.kms.keystore.EcKeyPairGenerator;
import com.heytap.osec.kms.keystore.KeyStoreAesHelper;
import com.heytap.osec.kms.keystore.KeyStoreGetPemCertWithAliasHelper;
import com.heytap.osec.kms.keystore.OsecKeyStoreAesHelper;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.service.appkey.KmsDownloadAppKeysRequest;
import com.heytap.osec.kms.service.appkey.KmsDownloadAppkeyResponse;
import com.heytap.osec.kms.service.appkey.KmsHandleAppKeyInitRequest;
import com.heytap.osec.kms.service.appkey.KmsHandleAppKeyInitResponse;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeysRequest;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeysResponse;
import com.heytap.osec.kms.service.cmk.GetLskfKdfConfigRequest;
import com.heytap.osec.kms.service.cmk.GetLskfKdfConfigResponse;
import com.heytap.osec.kms.service.cmk.KmsDownLoadCmkRequest;
import com.heytap.osec.kms.service.cmk.KmsDownLoadCmkResponse;
import com.heytap.osec.kms.service.cmk.KmsReUploadCmkRequest;
import com.heytap.osec.kms.service.cmk.KmsReUploadCmkResponse;
import com.heytap.osec.kms.service.cmk.KmsUploadCmkRequest;
import com.heytap.osec.kms.service.cmk.KmsUploadCmkResponse;
import com.heytap.osec.kms.service.deviceadd.request.KmsAddDeviceDoneRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsAddDeviceInitRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsAddDeviceReqCertRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsGetServerCertChainRequest;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceDonResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceInitResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceReqCertResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsGetServerCertChainResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsHttpRpcResponse;
import com.heytap.osec.kms.service.whitelist.KmsGetAppWhiteListRequest;
import com.heytap.osec.kms.service.whitelist.KmsGetAppWhiteListResponse;
import com.heytap.osec.kms.service.whitelist.db.AppInfo;
import com.heytap.osec.kms.service.whitelist.db.LocalCacheManager;
import com.heytap.osec.kms.utils.AppUtils;
import com.heytap.osec.kms.utils.DcsHelper;
import com.heytap.osec.kms.utils.GenCsrDeviceAccount;
import com.heytap.osec.kms.utils.KmsDataDetectionUtil;
import com.heytap.osec.kms.utils.KmsLocalDataCleanUtil;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;
import com.heytap.osec.kms.utils.NetworkAccessUtil;
import com.heytap.osec.kms.utils.SpUtils;
import com.heytap.osec.kms.utils.certchainverify.KmsX509CertManager;
import com.heytap.osec.kms.utils.httprpc.KmsHttpUtil;

import app.tracking.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import omkmsservice.OmkmsService;

public class KmsDaemonService extends Service {

    private static final String TAG = "KmsDaemonService";

    /**
     * genEAppKey copies this many bytes out of a freshly generated key requested with 256 bits; 32
     * bytes are 256 bits.
     */
    private static final int APP_KEY_LEN = 32;

    /**
     * uploadAndDownloadCmk copies this many bytes out of the generated CMK, so the plaintext that
     * gets encrypted is always 32 bytes long.
     */
    private static final int CMK_KEY_LEN = 32;

    /**
     * Passed as the last length argument to both PBKDF2 rounds in generateLskfByC and
     * generateLskfByJava, so lskf1 and lskf2 are requested at the same size.
     */
    private static final int LSKF_DERIVED_KEY_LEN = 32;

    /**
     * Length handed to KmsUtils.getNonceDevice for every device nonce; each nonce is Base64 text
     * that is decoded again before being placed in front of a signed message.
     */
    private static final int NONCE_DEVICE_LEN = 16;

    /**
     * Batch size used by configNextAppIdsBatch. For example, 23 pending app ids are requested as
     * batches of 10, 10 and 3, because downloadAppKeys removes each sent batch from
     * mAppIdsToUpdate.
     */
    private static final int DOWNLOAD_APPKEYS_LIMIT = 10;

    /**
     * Bound for the error-23 retry in getLskfConfig. The counter is compared with a
     * post-increment, so values 0, 1 and 2 pass and three full re-enrollments happen before the
     * fourth such error reports 5102.
     */
    private static final int MAX_RETRY_TIMES = 3;

    /**
     * App ids whose keys are still to be fetched. handleAppKeyInit fills it, and downloadAppKeys
     * removes each batch as soon as its request is built.
     */
    private List<String> mAppIdsToUpdate = new ArrayList<>();

    /**
     * The ids of the batch currently being downloaded. configNextAppIdsBatch rebuilds it from the
     * front of mAppIdsToUpdate, and getNonceSToDownloadAppKeys passes this very list to
     * downloadAppKeys.
     */
    private List<String> mAppIdsCurBatch = new ArrayList<>();

    /**
     * Whitelist rows waiting for a key; saveExistAppKeys fills eAppKey and iv on the rows whose
     * key was decrypted and removes only those, so failed rows stay here.
     */
    private List<AppInfo> mAppInfosToUpdate = new ArrayList<>();

    /**
     * Package of the client whose enrollment is in progress. Almost every later step and callback
     * looks up cacheMap with it, so whichever call changes it also redirects all pending callbacks
     * to that package's entry. reqKmsInstance sets it, setSmsCode sets it only for a caller with a
     * cache entry, and reSendSmsCode sets it after verification.
     */
    private String mCallingPkgName = null;

    /**
     * Guards getAppWhiteList so only one fetch runs at a time; it is read and written only inside
     * synchronized blocks on the service instance.
     */
    private boolean mGettingWhiteList = false;

    /**
     * mSsoid, mDeviceId and mToken hold the values from the latest reqKmsInstance or getAppKey
     * call. The app-key requests read these fields directly, not the cacheMap entry.
     */
    private String mSsoid = null;

    private String mDeviceId = null;

    private String mToken = null;

    /**
     * Compared with the version stored by SpUtils in reqKmsInstance, and written to SpUtils by
     * downLoadCmk only once the CMK has been decrypted and imported, so a failed download leaves
     * the old version stored and the next reqKmsInstance loads the CMK again.
     */
    private String mLskfVer = null; //lskf的版本;

    /**
     * Cached lskf1 and lskf2 from the last derivation. getLskfConfig derives new ones only while
     * this is null, so every path that changes the lskf or wipes data sets it to null first.
     */
    private LskfGen mLskfGen = null;

    /**
     * Counts error-23 restarts in getLskfConfig; reqKmsInstance sets it back to 0 on every call.
     */
    private int mGetLskfConfigRetryTime = 0;

    /**
     * Offset added to server error codes before they are logged. For example, a GetLskfConfig
     * error 23 is logged as 3000000 + 60000 + 23 = 3060023. Each step sets it at its start, and it
     * is shared by every step, so a callback logs whatever tag the most recent step set.
     */
    private int interfaceTag = 10000;


    //cached per calling package, filled in "reqKmsInstance"
    static Map<String, AidlResponse> aidlResponseMap = new HashMap<>();

    /**
     * Static, so it is shared by every instance of the service in the process; reqKmsInstance
     * replaces the entry for the calling package each time.
     */
    static Map<String, OsecKeyStore> osecKeyStoreMap = new HashMap<>();

    /**
     * Per-package enrollment state: account, device, token, lskf, nonces, generated key pairs and
     * server certificates. An entry exists only after that package called reqKmsInstance, and
     * setSmsCode, updateLskf and reSendSmsCode all depend on that.
     */
    static Map<String, InitOsecKmsCach> cacheMap = new HashMap<>();

    /**
     * Set to true just before AddDeviceInit is sent and back to false when reqKmsInstance finds
     * trusted type1 data.
     */
    private boolean isSmsCodeHadBeenSent = false;

    /**
     * Registered client callbacks, each with the client's package name as its cookie. The
     * responders compare that cookie with a package to choose the recipient, and
     * RemoteCallbackList drops entries whose process has died.
     */
    private RemoteCallbackList<IKmsCallback> remoteCallbackList = new RemoteCallbackList<IKmsCallback>();

    /**
     * Binder implementation handed out by onBind. Every method names its caller through
     * getClientPackage, which maps the binder calling uid to a package name.
     */
    private IKmsDaemonService.Stub serviceBinder = new IKmsDaemonService.Stub() {

        // Changes the lock-screen secret from oldPIN to newPIN. It checks the caller (-1), that
        // both PINs are non-empty (5001), and that the caller has a cache entry and the KMS is
        // initialized (5002). It then downloads the CMK with keys derived from the old PIN and
        // uploads it again under keys from the new PIN. The outcome goes only to the given
        // IKmsResponse, not to the registered callbacks.
        @Override
        public void updateLskf(String keyQualityType, String keyComplexity, String keyLength, String oldPIN, String newPIN, IKmsResponse response) throws RemoteException {
            // A local: the pending requests of the client that called reqKmsInstance go on using mCallingPkgName.
            String callingPkgName = getClientPackage();
            if (!KmsUtils.customUserInterfaceVerification(getApplicationContext(), callingPkgName)) {
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
                answerUpdateLskf(response, -1);
            } else if (TextUtils.isEmpty(oldPIN) || TextUtils.isEmpty(newPIN)) {
                answerUpdateLskf(response, 5001);
            } else if (cacheMap.get(callingPkgName) == null || !KmsDataDetectionUtil.isKmsInit(getApplicationContext())) {
                // the account and device come from reqKmsInstance, and the CMK must be there
                answerUpdateLskf(response, 5002);
            } else {
                // Cleared so that the next getLskfConfig on the reqKmsInstance path derives keys
                // again instead of reusing ones made from the previous lskf.
                mLskfGen = null;
                // The chain receives this entry itself; it sets each PIN on it in turn and stores
                // the new nonces and the KDF config in it.
                updateLskfDownloadCmk(cacheMap.get(callingPkgName), oldPIN, newPIN, response);
            }
        }

        // Starts or resumes enrollment for the caller and answers only through the registered
        // callback. Once the arguments and the caller pass their checks, it branches on local
        // data: with no type1 data it enrolls from scratch; with trusted type1 data, an unchanged
        // lskf version and type2 data it answers success at once; with trusted type1 data
        // otherwise it clears type2 data and reloads the CMK; with untrusted type1 data it wipes
        // everything and enrolls again.
        @Override
        public void reqKmsInstance(String lskf, String lskfVersion, String ssoid, String deviceId, String token) {
            //设置接口标示符
            interfaceTag = 10000;
            if (TextUtils.isEmpty(lskf) || TextUtils.isEmpty(ssoid) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(token) || TextUtils.isEmpty(lskfVersion)) {
                KmsLog.e("illegal param");
                // Uses the two-argument responder with the caller's package, because
                // mCallingPkgName has not been set for this call yet and the one-argument form
                // would notify the previous client.
                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5001), getClientPackage());
            } else {

                DcsHelper.logSubmit(getApplicationContext(),1111111);

                // These are written before the caller is verified below, so they hold this call's
                // values whichever branch follows; the app-key requests read them directly.
                mSsoid = ssoid;
                mDeviceId = deviceId;
                mToken = token;
                mLskfVer = lskfVersion;

                // 每次调用接口,重置;
                mGetLskfConfigRetryTime = 0;

                //customer interface verification
                boolean verify_res = KmsUtils.customUserInterfaceVerification(getApplicationContext(), getClientPackage());
                // A refused caller gets -1 on its own callback; no cache entry is created for it.
                if (!verify_res) {
                    KmsLog.e("user verify fail");
                    OsecKeyStore osecKeyStore = new OsecKeyStore();
                    osecKeyStore.setErrorCode(-1);
                    setReqKmsInstanceResponse(osecKeyStore, getClientPackage());
                    DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
                } else {
                    KmsLog.w(TAG, "reqKmsInstance");
                    try {
                        //use calling packageName as map's key
                        mCallingPkgName = getClientPackage();
                        // Initial state: key size 256 and not yet available. This object is stored
                        // in osecKeyStoreMap and later updated in place by the clear-type2 failure
                        // branch.
                        OsecKeyStore osecKeyStore = new OsecKeyStore().setKeySize(256)
                                .setAvailable(false)
                                .setErrorMessage("");

                        // The stored response has a random request id and code 5200; setSmsCode
                        // later stamps its time, and sends a copy of it to a caller without a
                        // cache entry.
                        AidlResponse aidlResponse = new AidlResponse();

                        aidlResponse.setRequestId(UUID.randomUUID().toString())
                                .setErrorCode(5200);

                        osecKeyStoreMap.put(mCallingPkgName, osecKeyStore);
                        // A new entry replaces any earlier one for this package, dropping the
                        // nonces, keys and certificates of an unfinished enrollment.
                        cacheMap.put(mCallingPkgName, new InitOsecKmsCach());
                        cacheMap.get(mCallingPkgName).setLskf(lskf);
                        cacheMap.get(mCallingPkgName).setDeviceId(mDeviceId);
                        cacheMap.get(mCallingPkgName).setSsoid(mSsoid);
                        cacheMap.get(mCallingPkgName).setToken(mToken);

                        aidlResponseMap.put(mCallingPkgName, aidlResponse);

                        // Client IP and app package are set to null here, and addDeviceDon later
                        // sends these null values in its request.
                        cacheMap.get(getClientPackage()).setClientIp(null);
                        cacheMap.get(getClientPackage()).setAppPackage(null);

                        // Without type1 data, everything local is cleared and enrollment starts
                        // from the server certificate chain; the answer arrives later from the RPC
                        // callbacks, hence the early return.
                        if (!KmsDataDetectionUtil.isExistsType1Data(getApplicationContext())) {
                            //no data local, to init account and return.
                            mLskfGen = null;
                            KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                            KmsLog.d(TAG, "reqKmsInstance, No type1 data, init");
                            // addDeviceToKmsServerInit first checks that the root CA certificates
                            // load, and only then requests the server chain.
                            addDeviceToKmsServerInit(deviceId);
                            return;
                        }

                        // have type1 data.
                        // 信任本地的type1数据时, 判断是否有type2数据.
                        // 分为1, 已有type2数据; 2, lskf变化 3,没有type2数据.
                        // 如果有type1/type2的账号不一致数据, 则清空, 并且重新初始化.
                        if (KmsDataDetectionUtil.checkType1DataTrust(ssoid, deviceId)) {
                            // Type1 data is trusted, so no new SMS round is under way for this
                            // call.
                            isSmsCodeHadBeenSent = false;
                            // 先检测lskf版本是否变化.
                            if (!mLskfVer.equals(SpUtils.getLskfVer(KmsDaemonService.this))) {
                                // A changed version falls through to the CMK reload below, exactly
                                // like missing type2 data.
                                KmsLog.e("lskf version changed.");
                            } else if (KmsDataDetectionUtil.isExistsType2LocalData(getApplicationContext())) {
                                //lskf version not changed, and have cmk local, return reqInstance response directly.
                                //Kms has been initialized.
                                KmsLog.d(TAG, "reqKmsInstance,Kms has been initialized.");
                                // Fast path: error 0 and available, sent to mCallingPkgName, which
                                // was set to this caller above.
                                OsecKeyStore key = new OsecKeyStore();
                                key.setErrorCode(0)
                                        .setErrorMessage("OsecKeyStore had been initialized.")
                                        .setAvailable(true);
                                // After answering, the whitelist is refreshed only if
                                // LocalCacheManager reports that a fetch is due.
                                setReqKmsInstanceResponse(key);
                                //每次重新调用接口.需要尝试拉取一次白名单
                                tryFetchWhiteList();
                                return;
                            }

                            //lskf version changed or no type2 data local, need download cmk.
                            //clear local lskf and type2 data first.
                            mLskfGen = null;
                            // Old type2 data must be gone before the CMK is loaded again; if
                            // clearing fails, 1020 is reported and no request is sent.
                            if (!KmsLocalDataCleanUtil.clearType2LocalData(getApplicationContext())) {
                                KmsLog.e("clearType2LocalData fail.");
                                osecKeyStore.setAvailable(false).setErrorCode(1020);
                                setReqKmsInstanceResponse(osecKeyStore);
                                return;
                            }

                            KmsLog.d(TAG, "reqKmsInstance, has type1 data while no type2 data");
                            // Fetches a fresh KDF config and nonce_s, derives lskf1 and lskf2 if
                            // mLskfGen is null, then downloads the CMK. Server codes 19 or 24 in
                            // that download switch to the upload path.
                            getLskfConfig(false);

                        } else {

                            KmsLog.d(TAG, "reqKmsInstance,have type1 data, but invalid,clear all local data and start new initialization.");
                            mLskfGen = null;
                            //type1数据不信任,清空本地所有数据.
                            // 重新开始初始化流程
                            DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.ACCOUNT_INFO_NOT_MATCH_CERT);
                            // Untrusted type1 data: all local data is wiped before enrollment
                            // restarts, so no old certificate or key survives into the new one.
                            KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                            addDeviceToKmsServerInit(deviceId);
                        }

                    } catch (Exception e) {
                        // Any exception in the steps above is reported as 5003 to mCallingPkgName,
                        // which is already this caller by then.
                        KmsLog.ex(TAG, null, e);
                        OsecKeyStore keyStore = new OsecKeyStore();
                        keyStore.setErrorCode(5003);
                        setReqKmsInstanceResponse(keyStore);
                    }

                }
            }
        }


        // Second enrollment step, run after AddDeviceInit delivered an SMS code to the user. It
        // generates two EC key pairs (dae and dai), builds a claim per public key binding the
        // device id and account, and sends AddDeviceReqCert. On success it stores the four issued
        // certificates, checks the server signature, imports the certificates into
        // AndroidKeyStore, saves the dae private key and continues with addDeviceDon. Failures
        // before the request answer on the SMS channel; most failures after it answer on the
        // reqKmsInstance channel.
        @Override
        public void setSmsCode(String smsCode, String callingPkgName) throws RemoteException {
            //设置接口标示符
            interfaceTag = 30000;
            //use calling packageName as map's key
            // It becomes the current client only with a pending reqKmsInstance of its own, so another
            // caller is answered below without taking over that client's pending requests.
            String callingPkg = getClientPackage();
            if (cacheMap.get(callingPkg) != null) {
                mCallingPkgName = callingPkg;
            }

            // Rejects an empty code, and a cache entry without nonce_s; AddDeviceInit stores
            // nonce_s only after its signature check passes, so this blocks an SMS code sent
            // before that.
            if (TextUtils.isEmpty(smsCode) || (cacheMap.get(callingPkg) != null && null == cacheMap.get(callingPkg).getNonceServer())) {
                KmsLog.e("illegal param");
                AidlResponse aid = new AidlResponse();
                aid.setErrorCode(5001);
                setSmsCodeResponse(aid);
                return;
            }
            AidlResponse aid = new AidlResponse();
            // A caller without a cache entry gets a copy of its stored response if one exists,
            // otherwise 5002, and then every package's stored response is removed.
            if (!cacheMap.containsKey(callingPkg) || cacheMap.get(callingPkg) == null) {

                //可能系统重启了; 先判断缓存的map有没有值;
                if (aidlResponseMap.containsKey(callingPkg) && aidlResponseMap.get(callingPkg) != null) {
                    aid = aidlResponseClone(aidlResponseMap.get(callingPkg));
                } else {
                    aid.setErrorCode(5002);
                    aid.setErroMessage("非法访问");
                }
                aidlResponseMap.clear();

                // setSmsCodeResponse sends to every registered callback, not only to the caller.
                setSmsCodeResponse(aid);
                return;
            }
            // From here the caller has a cache entry, so mCallingPkgName equals callingPkg.
            aid = aidlResponseMap.get(mCallingPkgName) ;
            InitOsecKmsCach cache = cacheMap.get(mCallingPkgName) ;

            // The stored response gets the time of this SMS submission.
            aid.setLastTime(System.currentTimeMillis());
            aidlResponseMap.put(mCallingPkgName,aid);

            // Kept only until the success callback sets it to "".
            cacheMap.get(mCallingPkgName).setSmsCode(smsCode);

            // A fresh nonce for this request; its decoded bytes are placed in front of the claim
            // when the reply signature is checked.
            String nonceDevice = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
            cache.setNonceDeviceReqCert(nonceDevice);
            cacheMap.get(mCallingPkgName).setNonceDeviceReqCert(nonceDevice);

            try {
                // Each result holds the public key PEM at index 0 and the private key PEM at index
                // 1, as read below.
                List<String> dae = EcKeyPairGenerator.generateKeyPair();
                List<String> dai = EcKeyPairGenerator.generateKeyPair();

                // A null pair raises GenKeyPairException, which the catch below answers with 5010.
                if (null == dae || null == dai) {
                    throw new KmsKeyStoreException.GenKeyPairException("Gen Key pair pk/sk_dae/dai fail");
                }
                cacheMap.get(mCallingPkgName).setPemPublicKeyDae(dae.get(0));
                cacheMap.get(mCallingPkgName).setPemPrivateKeyDae(dae.get(1));

                cacheMap.get(mCallingPkgName).setPemPublicKeyDai(dai.get(0));

                cacheMap.get(mCallingPkgName).setPemPrivateKeyDai(dai.get(1));

                // One claim per public key, each carrying the device id and account from the
                // cache; their toString forms are stored as the CSR strings.
                GenCsrDeviceAccount pccDae = new GenCsrDeviceAccount(cache.getDeviceId(), cache.getSsoid(), new String(dae.get(0)));
                GenCsrDeviceAccount pccDai = new GenCsrDeviceAccount(cache.getDeviceId(), cache.getSsoid(), new String(dai.get(0)));

                String claimAE = pccDae.toString();
                String claimAI = pccDai.toString();

                cacheMap.get(mCallingPkgName).setCsrDae(claimAE);
                cacheMap.get(mCallingPkgName).setCsrDai(claimAI);

                // If the entry lacks any field the request needs, 5002 goes to the SMS channel and
                // nothing is sent.
                if (!cacheMap.get(mCallingPkgName).checkParaAddDeviceReqCertClaim()) {
                    OsecKeyStore osecKeyStore = new OsecKeyStore();
                    osecKeyStore.setErrorCode(5002);
                    aid.setErrorCode(5002);
                    setSmsCodeResponse(aid);
                    return;
                }

                // Collects from the cache the SMS code, both nonces, account, device, token, both
                // key pairs and the Ce and Ci certificates that getServerCertChain stored.
                KmsAddDeviceReqCertRequest.Builder builder = KmsAddDeviceReqCertRequest.newBuilder();
                builder.setSmsCode(cacheMap.get(mCallingPkgName).getSmsCode())
                        .setNonceDevice(cacheMap.get(mCallingPkgName).getNonceDeviceReqCert())
                        .setNonceService(cacheMap.get(mCallingPkgName).getNonceServer())
                        .setAppPackage(mCallingPkgName)
                        .setClientIp(cacheMap.get(mCallingPkgName).getClientIp())
                        .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                        .setToken(cacheMap.get(mCallingPkgName).getToken())
                        .setSsoid(cacheMap.get(mCallingPkgName).getSsoid())
                        .setmPemPublicKeyDae(
                                cacheMap.get(mCallingPkgName).getPemPublicKeyDae())
                        .setmPemPrivateKeyDae(
                                cacheMap.get(mCallingPkgName).getPemPrivateKeyDae())
                        .setmPemPublicKeyDai(
                                cacheMap.get(mCallingPkgName).getPemPublicKeyDai())
                        .setmPemPrivateKeyDai(
                                cacheMap.get(mCallingPkgName).getPemPrivateKeyDai())
                        .setEccCertCe(
                                cacheMap.get(mCallingPkgName).getEccCertCeString())
                        .setEccCertCi(
                                cacheMap.get(mCallingPkgName).getEccCertCiString());
                final KmsAddDeviceReqCertRequest kmsreq = builder.build();


                // Inside this anonymous Stub, this is the Stub instance, so the lock is on the
                // binder object, not on the service.
                synchronized (this) {

                    NetworkAccessUtil.kmsAddDeviceReqCert(getApplicationContext(), kmsreq, new IKmsRpcCallBackListener() {
                        @Override
                        public void onHttpRpcError(KmsHttpRpcResponse response) {
                            KmsLog.e(TAG, "AddDeviceReqCert_response,onHttpRpcError.");
                            logSensitive("AddDeviceReqCert_req",kmsreq.getUuid());
                            KmsAddDeviceReqCertResponse rsp = (KmsAddDeviceReqCertResponse) response;
                            //根据服务端errorCode判断,返回给上层应用的错误;
                            DcsHelper.logSubmit(getApplicationContext(), 3000000 + interfaceTag + rsp.getServerErrorCode());
                            if (rsp.getServerErrorCode() == 7) {
                                setSmsCodeResponse(new AidlResponse().setErrorCode(5202));
                            } else if (rsp.getServerErrorCode() == 36) {
                                setSmsCodeResponse(new AidlResponse().setErrorCode(5204));
                            } else if (rsp.getServerErrorCode() == 37) {
                                setSmsCodeResponse(new AidlResponse().setErrorCode(5203));
                            } else if (rsp.getServerErrorCode() == 35) {
                                setSmsCodeResponse(new AidlResponse().setErrorCode(5206));
                            } else {
                                OsecKeyStore osecKeyStore = new OsecKeyStore();
                                osecKeyStore.setAvailable(false).setErrorCode(1020);
                                setReqKmsInstanceResponse(osecKeyStore);
                            }
                        }

                        @Override
                        public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                            //Must clear the smsCode
                            KmsLog.d(TAG, "AddDeviceReqCert_response,onHttpRpcFinish.");
                            KmsAddDeviceReqCertResponse rsp = (KmsAddDeviceReqCertResponse) response;
                            // Stores the four certificates issued for Ae, Ai, Dai and Dae; they
                            // are imported into AndroidKeyStore below.
                            cacheMap.get(mCallingPkgName).setEccCertAeString(rsp.getResAddDeviceReqCertClaim().getCertAE());
                            cacheMap.get(mCallingPkgName).setEccCertAiString(rsp.getResAddDeviceReqCertClaim().getCertAI());
                            cacheMap.get(mCallingPkgName).setEccCertDaiString(rsp.getResAddDeviceReqCertClaim().getCertDAI());
                            cacheMap.get(mCallingPkgName).setEccCertDaeString(rsp.getResAddDeviceReqCertClaim().getCertDAE());
                            // 5201 goes out on the SMS channel before the signature is checked; a
                            // later failure is reported separately on the reqKmsInstance channel.
                            setSmsCodeResponse(new AidlResponse().setErrorCode(5201));
                            cacheMap.get(mCallingPkgName).setSmsCode("");
                            boolean verifyRet = false;
                            try {
                                // The signed message is the decoded device nonce followed by the
                                // claim. For example, a 16-byte nonce and a 300-byte claim give a
                                // 316-byte array with the claim starting at offset 16; its digest
                                // is checked against the Ci certificate.
                                byte[] nonceDevice = Base64.decode(cacheMap.get(mCallingPkgName).getNonceDeviceReqCert(), Base64.NO_WRAP);

                                byte[] claim = rsp.getResAddDeviceReqCert().getClaim().toByteArray();
                                KmsLog.d(TAG, "AddDeviceReqCert_response,String Base64,claim: " + Base64.encodeToString(claim, Base64.NO_WRAP));
                                byte[] bigClaim = new byte[nonceDevice.length + claim.length];
                                System.arraycopy(nonceDevice, 0, bigClaim, 0, nonceDevice.length);
                                System.arraycopy(claim, 0, bigClaim, nonceDevice.length, claim.length);
                                byte[] sigByteMsgDigest = OsecCryptoUtils.osecMessageDigest(bigClaim);
                                byte[] sigByte = rsp.getResAddDeviceReqCert().getSig().toByteArray();
                                verifyRet = OsecCryptoUtils.osecEcdsaVerify(cacheMap.get(mCallingPkgName).getEccCertCiString().getBytes(),
                                        sigByteMsgDigest, sigByte);
                                KmsLog.d(TAG, "AddDeviceReqCert_response,String Base64 from server,sig: " + Base64.encodeToString(sigByte, Base64.NO_WRAP));

                            } catch (Exception e) {
                                KmsLog.ex(e);
                                logSensitive("AddDeviceReqCert_req",kmsreq.getUuid());
                            }

                            if (verifyRet) {

                                try {
                                    // The AndroidKeyStore instance must be loaded, here with null
                                    // parameters, before entries can be written.
                                    KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");

                                    androidKeyStore.load(null);

                                    //保存中间证书前,先获得要保存的使用的alias列表;
                                    List<String> alias = SpUtils.getInterCertAlias(getApplicationContext());
                                    //保存从服务端获取到的中间证书;
                                    int index = 0;

                                    // Aliases are matched by position with the server chain stored
                                    // by getServerCertChain: alias i gets chain element i. More
                                    // aliases than chain entries throws, and the catch reports
                                    // 1020.
                                    if (alias != null) {
                                        for (String al : alias) {
                                            androidKeyStore.setCertificateEntry(al, (Certificate) cacheMap.get(mCallingPkgName).getCertChainGetServerCert().get(index));
                                            KmsLog.d(TAG, "AddDeviceReqCert_response,save inter cert to keystore,interCertAlias[" + index + "].");
                                            index++;
                                        }
                                    } else {
                                        KmsLog.e(TAG, "AddDeviceReqCert_response,cannot found inter certs.");
                                        // Without aliases, 1022 is reported through the cache's
                                        // OsecKeyStore and addDeviceDon is never reached.
                                        cacheMap.get(mCallingPkgName).getOsecKeyStore().setErrorCode(1022)
                                                .setErrorMessage("inti osec key store fail");
                                        setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore());
                                        return;
                                    }

                                    //保存KmsCertCe/Ci/Ae/Ai/Dai/Dae;
                                    androidKeyStore.setCertificateEntry("KmsCertCe", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertCeString()));
                                    // Later steps read these aliases back: Ce encrypts claims, Ci
                                    // checks whitelist and upload signatures, Ai checks config and
                                    // download signatures, Ae encrypts ECMK3 and app keys, Dae
                                    // decrypts downloads.
                                    androidKeyStore.setCertificateEntry("KmsCertCi", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertCiString()));
                                    androidKeyStore.setCertificateEntry("KmsCertAe", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertAeString()));
                                    androidKeyStore.setCertificateEntry("KmsCertAi", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertAiString()));
                                    androidKeyStore.setCertificateEntry("KmsCertDai", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertDaiString()));
                                    androidKeyStore.setCertificateEntry("KmsCertDae", KmsX509CertManager.getX509Certificate(cacheMap.get(mCallingPkgName).getEccCertDaeString()));

                                    // The dae private key is kept through SpUtils because
                                    // downLoadCmk, updateLskf and verifyToSave decrypt with it
                                    // later.
                                    SpUtils.saveSkDae(KmsDaemonService.this, cacheMap.get(mCallingPkgName).getPemPrivateKeyDae());

                                    KmsLog.d(TAG, "AddDeviceReqCert_response,import cert to android key store successful.");

                                    //call server.
                                    addDeviceDon();

                                } catch (Exception e) {
                                    // Any failure while importing certificates reports 1020 and
                                    // stops before AddDeviceDone.
                                    KmsLog.ex(e);
                                    logSensitive("AddDeviceReqCert_req",kmsreq.getUuid());
                                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                                }

                            } else {
                                // On a failed signature check nothing is imported, and 1022 goes
                                // through the cache's OsecKeyStore.
                                KmsLog.e("verify fail");
                                logSensitive("AddDeviceReqCert_req",kmsreq.getUuid());
                                DcsHelper.logSubmit(getApplicationContext(),1002);

                                cacheMap.get(mCallingPkgName).getOsecKeyStore().setErrorCode(1022)
                                        .setErrorMessage("inti osec key store fail");
                                setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore());
                            }


                        }
                    });

                }
            } catch (KmsKeyStoreException.GenKeyPairException e) {
                // Key-pair generation failure: 5010 on the SMS channel.
                KmsLog.ex(e);
                AidlResponse aidlResponse = new AidlResponse();
                aidlResponse.setErrorCode(5010);
                setSmsCodeResponse(aidlResponse);
                //GenKeyPair Exception
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+31003);


            } catch (KmsArgumentException.InnerParameterException e) {
                // InnerParameterException: 5002 on the SMS channel.
                KmsLog.ex(e);
                AidlResponse aidlResponse = new AidlResponse();
                aidlResponse.setErrorCode(5002);
                setSmsCodeResponse(aidlResponse);

            } catch ( KmsKeyStoreException.ClaimEncryptException e) {
                // ClaimEncryptException: 5020 on the SMS channel.
                KmsLog.ex(e);
                AidlResponse aidlResponse = new AidlResponse();
                aidlResponse.setErrorCode(5020);
                setSmsCodeResponse(aidlResponse);
                //ClaimEncrypt Exception
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+31004);


            }

        }

        // Returns 0 when registered, -1 when caller verification fails, 1020 when
        // RemoteCallbackList refuses the callback (its process is gone or the list was killed),
        // and 5001 for null.
        @Override
        public int registerCallBack(IKmsCallback iKmsCallback) throws RemoteException {
            int ret = 0 ;

            boolean verify = KmsUtils.customUserInterfaceVerification(getApplicationContext(), getClientPackage());
            if (!verify) {
                KmsLog.e(TAG, "registerCallBack,fail,customUserInterfaceVerification return false,calling pkgName: " + getClientPackage());
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
                ret = -1;
            } else {
                if (iKmsCallback != null) {
                    // The caller's package becomes the cookie that the responders compare to pick
                    // a recipient.
                    boolean res = remoteCallbackList.register(iKmsCallback,getClientPackage());
                    if(res){
                        ret = 0;
                        KmsLog.d(TAG,"registerCallBack,remoteCallbackList.register return:" + res);
                    }else{
                        ret = 1020;
                        KmsLog.d(TAG,"registerCallBack,remoteCallbackList.register return:" + res);
                        DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FATAL_INTERFACE_REGISTER);
                    }
                } else {
                    ret = 5001;
                    KmsLog.e(TAG,"registerCallBack,parameter invalid,IKmsCallback:" + iKmsCallback);
                }
            }
            return ret;
        }

        @Override
        public int unregisterCallBack(IKmsCallback iKmsCallback) throws RemoteException {
            int ret = 0 ;

            boolean verify = KmsUtils.customUserInterfaceVerification(getApplicationContext(), getClientPackage());
            if (!verify) {
                KmsLog.e(TAG, "unregisterCallBack,fail,customUserInterfaceVerification return false,calling pkgName: " + getClientPackage());
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
                ret = -1 ;
            } else {
                if (iKmsCallback != null) {
                    remoteCallbackList.unregister(iKmsCallback);
                } else {
                    KmsLog.e(TAG,"unregisterCallBack,parameter invalid,IKmsCallback:" + iKmsCallback);
                    ret = 5001;
                }
            }
            return ret;
        }

        @Override
        public int clearLocalData() {
            // Reset before verification, so even a refused call discards cached lskf1 and lskf2.
            mLskfGen = null;
            int ret = 0 ;
            boolean verify = KmsUtils.customUserInterfaceVerification(getApplicationContext(), getClientPackage());
            if (!verify) {
                KmsLog.e("clearLocalData verify fail");
                ret = -1;
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
            } else {
                KmsLog.d(TAG,"clearLocalData, verify success.");
                // Wipes all local data; 0 on success, 5030 on failure, -1 when the caller is
                // refused.
                boolean clearFlag =  KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                if(clearFlag){
                    ret = 0 ;
                    KmsLog.d(TAG,"clearLocalData success");
                }else{
                    ret = 5030;
                    KmsLog.e("clearLocalData fail");
                    DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_CLEAR_ALL_DATA);
                }
            }
            return ret;
        }

        @Override
        public int clearPartialData() {
            // Same reset as clearLocalData, but only type2 data is removed, so a later
            // reqKmsInstance with trusted type1 data reloads the CMK instead of enrolling again.
            mLskfGen = null;
            int ret = 0 ;
            boolean verify = KmsUtils.customUserInterfaceVerification(getApplicationContext(),getClientPackage());
            if (!verify) {
                ret = -1 ;
                KmsLog.d(TAG,"clearPartialData, Custom interface, caller identity verification fail,return -1.");
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_INTERFACE_VERIFY);
            } else {
                //调用清除数据方法
                KmsLog.d(TAG,"clearPartialData, Custom interface, caller identity verification success.");
                boolean result = KmsLocalDataCleanUtil.clearType2LocalData(getApplicationContext());
                if (result) {
                    KmsLog.d(TAG, "clearPartialData, Custom interface, delete keyStore alias and dataBase success,return 0.");
                    ret = 0 ;
                } else {
                    KmsLog.d(TAG, "clearPartialData, Custom interface, delete keyStore alias and dataBase fail,return 1.");
                    ret = 5030;
                    DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_CLEAR_TYPE2_DATA);
                }
            }
            return ret;
        }

        /**
         * get the calling app's app key;
         *
         * @return Base64 app key, or null if it is not available;
         */

        @Override
        public String getAppKey(String ssoid,String deviceId,String token) throws RemoteException {

            // Returns the caller's app key as Base64, or null. Empty arguments also send 5001 to
            // the caller's callback; an uninitialized KMS returns null at once; a whitelist row
            // with a key is decrypted; a row without a key or no row starts a whitelist fetch and
            // returns null.
            if (TextUtils.isEmpty(ssoid) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(token)){
                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5001), getClientPackage());
                KmsLog.e("illegal param.") ;
                return null;
            }
            // Overwrites the account fields read by the app-key loop that getAppWhiteList may
            // start below.
            mSsoid = ssoid;
            mDeviceId = deviceId ;
            mToken = token ;

            String base64AppKey = null;

            boolean isInit = KmsDataDetectionUtil.isKmsInit(getApplicationContext());

            if(!isInit){
                KmsLog.e("Kms has not been initialized");
                return null;
            }
            // A local: the pending requests of the client that called reqKmsInstance go on using mCallingPkgName.
            String pkgName = getClientPackage();
            // Rows are looked up by package and signing signature together, so the same package
            // signed differently finds no row.
            String signature = AppUtils.getSignFormPackage(KmsDaemonService.this,pkgName);
            KmsLog.d(TAG,"getAppKey, pkg: " + pkgName + ", sig: " + signature) ;
            LocalCacheManager localAppInfoManager = LocalCacheManager.getInstance(KmsDaemonService.this);
            AppInfo whiteListDbInfo = localAppInfoManager.getAppInfo(pkgName,signature);
            if (whiteListDbInfo != null) {
                Pair<String, String> eKeyInfo = new Pair<>(whiteListDbInfo.eAppKey, whiteListDbInfo.iv);
                if (!TextUtils.isEmpty(eKeyInfo.first)) {
                    KmsLog.d(TAG,"getAppKey, ekey is empty?" + TextUtils.isEmpty(eKeyInfo.first));
                    // The stored ciphertext and iv are decrypted with the OpenIdAppKey alias, the
                    // one verifyToSave encrypts under; a null result gives a null return.
                    byte[] res = KeyStoreAesHelper.decryptData("OpenIdAppKey", eKeyInfo.first, eKeyInfo.second);
                    base64AppKey = res == null ? null : Base64.encodeToString(res, Base64.NO_WRAP);
                    // After a successful read the whitelist is refreshed only if a fetch is due.
                    tryFetchWhiteList();
                } else {
                    // in white list, but no appKey;
                    DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_EAPP_KEY_NOT_FOUND);
                    // Starts a fetch unless one is already running, in which case getAppWhiteList
                    // returns at once.
                    getAppWhiteList();
                    KmsLog.e("not in whitelist");
                }
            } else {
                //not in white list
                getAppWhiteList();
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FAIL_NOT_IN_WHITE_LIST);
                KmsLog.e("not in whitelist");
            }
            return base64AppKey;
        }

        @Override
        public void reSendSmsCode() throws RemoteException {
            // Taken over only once the caller passes the check, so a refused caller leaves the
            // pending requests of the client that called reqKmsInstance alone.
            String callingPkgName = getClientPackage();
            KmsLog.d(TAG,"reSendSmsCode,calling pkgName: " + callingPkgName);
            // getNameForUid returns null when no package matches the calling uid.
            if( callingPkgName == null){
                KmsLog.e(TAG,"reSendSmsCode,error,Illegal interface call,The required pre-argument is illegal.detail: pkgName is null.");
                OsecKeyStore keyStore = new OsecKeyStore();
                keyStore.setAvailable(false).setErrorCode(5002)
                        .setErrorMessage("The required pre-argument is illegal.detail: pkgName is null.");
                setReqKmsInstanceResponse(keyStore,getClientPackage());
                return;
            }

            boolean customInterVerify = KmsUtils.customUserInterfaceVerification(getApplicationContext(), callingPkgName);

            if(!customInterVerify){
                OsecKeyStore keyStore = new OsecKeyStore();
                keyStore.setAvailable(false).setErrorCode(5002)
                        .setErrorMessage("The required pre-argument is illegal.");
                setReqKmsInstanceResponse(keyStore,getClientPackage());
                return;
            }
            mCallingPkgName = callingPkgName;

            // An entry exists only if this package called reqKmsInstance; without one, 5002 is
            // reported.
            if(cacheMap == null || cacheMap.get(mCallingPkgName) == null){
                KmsLog.e(TAG,"reSendSmsCode,error,Illegal interface call,The required pre-argument is illegal.detail cacheMap is null.");
                OsecKeyStore keyStore = new OsecKeyStore();
                keyStore.setAvailable(false).setErrorCode(5002)
                        .setErrorMessage("The required pre-argument is illegal");
                setReqKmsInstanceResponse(keyStore);
                return;
            }
            //delete KMS local data and call addDeviceInit
            KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
            // Reuses the device id stored by reqKmsInstance; getServerCertChain writes it back
            // into the same entry.
            getServerCertChain(cacheMap.get(mCallingPkgName).getDeviceId());

        }
    };

    /**
     * Sends the reqKmsInstance result to the first registered callback whose cookie equals
     * mCallingPkgName. beginBroadcast must be matched by finishBroadcast on each path, because the
     * next beginBroadcast throws IllegalStateException while a broadcast is still open.
     */
    private void setReqKmsInstanceResponse(OsecKeyStore osecKeyStore) {
        try {
            final int N = remoteCallbackList.beginBroadcast();
            // Checked after beginBroadcast, so this early return must end the broadcast itself.
            if(mCallingPkgName == null){
                KmsLog.e(TAG,"setReqKmsInstanceResponse,mCallingPkgName is null.");
                remoteCallbackList.finishBroadcast();
                return;
            }
            for (int i = 0; i < N; i++) {
                Object pkgName = remoteCallbackList.getBroadcastCookie(i);
                // The loop stops at the first match, so a package that registered several
                // callbacks is notified once.
                if(mCallingPkgName.equals(pkgName)){
                    remoteCallbackList.getBroadcastItem(i).onReqKmsInstanceResponse(osecKeyStore);
                    break;
                }
            }
            remoteCallbackList.finishBroadcast();
        } catch (RemoteException e) {
            // A RemoteException from the client's callback ends the broadcast before returning.
            KmsLog.ex(e);
            remoteCallbackList.finishBroadcast();
        } catch (Exception e) {
            KmsLog.ex(e);
        }
    }

    /**
     * Same delivery as the one-argument form, but aimed at the given package; used by binder calls
     * that answer their own caller before mCallingPkgName names it.
     */
    private void setReqKmsInstanceResponse(OsecKeyStore osecKeyStore, String calling) {
        KmsLog.d(TAG, "setReqKmsInstanceResponse,pkgName: " + calling);
        try {
            final int N = remoteCallbackList.beginBroadcast();
            // With no callbacks or a null package, the broadcast is closed and only the count and
            // package are logged.
            if (N != 0 && calling != null) {
                for (int i = 0; i < N; i++) {
                    Object pkgName = remoteCallbackList.getBroadcastCookie(i);
                    if(calling.equals(pkgName)){
                        remoteCallbackList.getBroadcastItem(i).onReqKmsInstanceResponse(osecKeyStore);
                        break;
                    }
                }
                remoteCallbackList.finishBroadcast();
            } else {
                remoteCallbackList.finishBroadcast();
                KmsLog.e(TAG, "setReqKmsInstanceResponse,count = " + N + ",pkgName: " + calling);
            }
        } catch (RemoteException e) {
            KmsLog.ex(e);
            remoteCallbackList.finishBroadcast();
        } catch (Exception e) {
            KmsLog.ex(e);
        }
    }

    /**
     * Sends an SMS-step result to every registered callback regardless of package. Each
     * RemoteException is caught per callback, so one dead client does not stop the rest.
     */
    private void setSmsCodeResponse(AidlResponse aidlResponse) {
        try {
            final int N = remoteCallbackList.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    remoteCallbackList.getBroadcastItem(i).onSmsCodeResponse(aidlResponse);
                } catch (RemoteException e) {
                    KmsLog.ex(e);
                }
            }
            remoteCallbackList.finishBroadcast();
        } catch (Exception e) {
            KmsLog.ex(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every intent.
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        // Tracker.init reads the app code from the manifest meta-data key app.tracking.APP_CODE
        // (logging a warning when it is empty), maps this service's application context to it, and
        // creates at most one AppInfoProvider per code.
        super.onCreate();
        KmsLog.d(TAG, "DCS init...");

        Tracker.init(this);
    }

    // verifies the server signature over nonce_d + lskf kdf config;
    private boolean verifyLskfKdfConfig(GetLskfKdfConfigResponse response) {

        // The signed message is the decoded device nonce stored in mCallingPkgName's cache entry
        // followed by the serialized config. The CMS-packed signature is unpacked and checked
        // against the certificate under alias KmsCertAi.
        OmkmsService.LSKF_KDF_Config lskfKdfConfig = response.getResGetLSKFKDFConfig().getLskfKdfConfig();
        byte[] sig = Base64.decode(response.getResGetLSKFKDFConfig().getSig(), Base64.NO_WRAP);
        byte[] nonceDevice = Base64.decode(cacheMap.get(mCallingPkgName).getNonceDeviceGetLskfConfig(), Base64.NO_WRAP);
        // For example, a 16-byte nonce and a 40-byte config give a 56-byte message with the config
        // starting at offset 16.
        byte[] sigMsg = new byte[nonceDevice.length + lskfKdfConfig.toByteArray().length];
        System.arraycopy(nonceDevice, 0, sigMsg, 0, nonceDevice.length);
        System.arraycopy(lskfKdfConfig.toByteArray(), 0, sigMsg, nonceDevice.length, lskfKdfConfig.toByteArray().length);

        byte[] sigByteUnpack = OsecCryptoUtils.osecCmsSignatureUnPack(sig);
        KmsLog.d(TAG, "verify LskfKdfConfig, sigByteUnpack: " + sigByteUnpack);
        return KmsUtils.signatureVerifyWithCertAlias("KmsCertAi", sigMsg, sigByteUnpack);
    }

    /**
     * Holds the result of two chained PBKDF2 rounds: lskf1 from the PIN and lskf2 from lskf1, each
     * as raw bytes and as Base64 text. lskfByte1 opens the CMK on the device, lskf2 is sent to the
     * server, and both bytes encrypt the CMK for upload.
     */
    public static final class LskfGen {
        byte[] lskfByte1;
        byte[] lskfByte2;
        String lskf1;
        String lskf2;

        /**
         * Only KmsDaemonService creates instances, through the two derivation methods.
         */
        private LskfGen() {}
    }

    /**
     * Derives lskf1 = PBKDF2(prf, PIN bytes, salt, c, dkLen) and lskf2 = PBKDF2(prf, raw lskf1
     * bytes, same salt, c, dkLen). The PIN is read from mCallingPkgName's cache entry. If either
     * round throws, the exception is logged and the object is still returned with the remaining
     * fields null.
     */
    private LskfGen generateLskfByC(OmkmsService.LSKF_KDF_Config lskfKdfConfig) {
        LskfGen ret = new LskfGen();
        try {
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            ret.lskfByte1 = OsecCryptoUtils.pkcs5Pbkdf2WithHmac(lskfKdfConfig.getPrf(),
                    cacheMap.get(mCallingPkgName).getLskf().getBytes(), lskfKdfConfig.getSaltBytes().toByteArray(),
                    lskfKdfConfig.getC(), lskfKdfConfig.getDkLen(), LSKF_DERIVED_KEY_LEN);

            ret.lskf1 = Base64.encodeToString(ret.lskfByte1, Base64.NO_WRAP);

            KmsLog.d(TAG, "generateLskfByC, lskf1 generated.");

            ret.lskfByte2 = OsecCryptoUtils.pkcs5Pbkdf2WithHmac(lskfKdfConfig.getPrf(),
                    ret.lskfByte1, lskfKdfConfig.getSaltBytes().toByteArray(),
                    lskfKdfConfig.getC(), lskfKdfConfig.getDkLen(),
                    LSKF_DERIVED_KEY_LEN);

            ret.lskf2 = Base64.encodeToString(ret.lskfByte2, Base64.NO_WRAP);
        } catch (Exception e) {
            KmsLog.ex(e);
        }
        return ret;
    }

    /**
     * Same two rounds through KmsUtils.pbKDF2secretKeySpec, except that the second round takes the
     * Base64 string lskf1 as input where generateLskfByC takes the raw bytes.
     */
    private LskfGen generateLskfByJava(OmkmsService.LSKF_KDF_Config lskfKdfConfig) {
        //use java
        LskfGen ret = new LskfGen();
        try {
            ret.lskfByte1 = KmsUtils.pbKDF2secretKeySpec(cacheMap.get(mCallingPkgName).getLskf(), lskfKdfConfig.getPrf(),
                    lskfKdfConfig.getSalt(), lskfKdfConfig.getC(), lskfKdfConfig.getDkLen(), LSKF_DERIVED_KEY_LEN);
            ret.lskf1 = Base64.encodeToString(ret.lskfByte1, Base64.NO_WRAP);
            KmsLog.w(TAG, "generateLskfByJava, lskf1 generated.");
            ret.lskfByte2 = KmsUtils.pbKDF2secretKeySpec(ret.lskf1, lskfKdfConfig.getPrf(), lskfKdfConfig.getSalt(),
                    lskfKdfConfig.getC(), lskfKdfConfig.getDkLen(), LSKF_DERIVED_KEY_LEN);
            ret.lskf2 = Base64.encodeToString(ret.lskfByte2, Base64.NO_WRAP);
        } catch (Exception e) {
            KmsLog.ex(TAG, "generateLskfByJava", e);
        }
        return ret;
    }

    /**
     * Fetches the server's lskf KDF config with a fresh device nonce. On a reply it stores nonce_s
     * and the config, verifies and derives lskf keys when mLskfGen is null, then either uploads a
     * new CMK (needUpdateCmk) or downloads the existing one.
     */
    private void getLskfConfig(final boolean needUpdateCmk) {
        try {
            //设置接口标示符
            interfaceTag = 60000;
            String nonceDevice = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
            // Stored so verifyLskfKdfConfig can rebuild the signed message from the same nonce.
            cacheMap.get(mCallingPkgName).setNonceDeviceGetLskfConfig(nonceDevice);
            final GetLskfKdfConfigRequest getLSKFKDFConfig = GetLskfKdfConfigRequest.newBuilder()
                    .setNonceD(nonceDevice)
                    .setAccountId(cacheMap.get(mCallingPkgName).getSsoid())
                    .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                    .build();

            NetworkAccessUtil.kmsGetLskfConfigure(getApplicationContext(), getLSKFKDFConfig, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    GetLskfKdfConfigResponse rsp = (GetLskfKdfConfigResponse) response;
                    KmsLog.e("GetLskfConfigure onHttpRpcError:" + rsp.getServerErrorCode());
                    logSensitive("GetLskfConfigure_req",getLSKFKDFConfig.getUuid());
                    DcsHelper.logSubmit(getApplicationContext(), 3000000 + interfaceTag + rsp.getServerErrorCode());

                    // Server code 23 wipes local data and restarts full enrollment, up to
                    // MAX_RETRY_TIMES per reqKmsInstance; any other code, or the fourth 23,
                    // reports 5102.
                    if (rsp.getServerErrorCode() == 23) {
                        // retry 3 times.
                        if (mGetLskfConfigRetryTime++ < MAX_RETRY_TIMES) {
                            KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                            addDeviceToKmsServerInit(cacheMap.get(mCallingPkgName).getDeviceId());
                            return;
                        }
                    }
                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5102));
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    try {
                        GetLskfKdfConfigResponse rsp = (GetLskfKdfConfigResponse) response;

                        // nonce_s is stored because downLoadCmk sends it back and
                        // uploadAndDownloadCmk signs it.
                        cacheMap.get(mCallingPkgName).setNonceServerGetLskfConfig(rsp.getResGetLSKFKDFConfig().getNonceS());

                        KmsLog.d(TAG, "GetLSKFKDFConfig_response,String base64 from server: nonce_s: "
                                + rsp.getResGetLSKFKDFConfig().getNonceS());

                        cacheMap.get(mCallingPkgName).setLskfKdfConfig(rsp.getResGetLSKFKDFConfig().getLskfKdfConfig());

                        // When mLskfGen is already set, for example by addDeviceInit or by the
                        // upload path's own re-fetch, the signature check and derivation are
                        // skipped and the stored keys are used.
                        if (mLskfGen == null) {
                            // verify the result, then use C.
                            boolean verify = verifyLskfKdfConfig(rsp);

                            if (!verify) {
                                KmsLog.e("verify fail.");
                                logSensitive("GetLskfConfigure_req",getLSKFKDFConfig.getUuid());
                                KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                                // A config failing its signature wipes all local data and reports
                                // 5003.
                                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
                                return;

                            }
                            mLskfGen = generateLskfByC(rsp.getResGetLSKFKDFConfig().getLskfKdfConfig());
                            cacheMap.get(mCallingPkgName).setLskfByte1(mLskfGen.lskfByte1);
                            cacheMap.get(mCallingPkgName).setLskf2Base64(mLskfGen.lskf2);
                        }

                        // needUpdateCmk is true only when downLoadCmk got server code 19 or 24.
                        if (needUpdateCmk) {
                            uploadAndDownloadCmk(mLskfGen.lskfByte1, mLskfGen.lskfByte2);
                        } else {
                            downLoadCmk();
                        }

                    } catch (Exception e) {
                        KmsLog.ex(e);
                        logSensitive("GetLskfConfigure_req",getLSKFKDFConfig.getUuid());
                        setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
                    }
                }
            });
        } catch (Exception e) {
            KmsLog.ex(TAG, "getLskfConfig", e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
        }
    }

    /**
     * Delivers a result for updateLskf; a null response is skipped and a RemoteException is only
     * logged.
     */
    private void answerUpdateLskf(IKmsResponse response, int code) {
        try {
            if (response != null) {
                response.onResponse(new AidlResponse().setErrorCode(code));
            }
        } catch (RemoteException e) {
            KmsLog.ex(e);
        }
    }

    // updateLskf: GetLSKFKDFConfig, verified, then next with the config (nonce_s kept in the cache);
    private void updateLskfConfig(final InitOsecKmsCach cache, final IKmsResponse response, final Runnable next) {
        // Same config request as getLskfConfig, but failures go to updateLskf's response (5102 for
        // an RPC error, 5003 for a bad signature), and next runs only after the signature check
        // passes, with nonce_s and the config already stored on cache.
        String nonceDevice = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
        cache.setNonceDeviceGetLskfConfig(nonceDevice);
        GetLskfKdfConfigRequest request = GetLskfKdfConfigRequest.newBuilder().setNonceD(nonceDevice)
                .setAccountId(cache.getSsoid()).setDeviceId(cache.getDeviceId()).build();
        NetworkAccessUtil.kmsGetLskfConfigure(getApplicationContext(), request, new IKmsRpcCallBackListener() {
            @Override
            public void onHttpRpcError(KmsHttpRpcResponse rsp) {
                answerUpdateLskf(response, 5102);
            }

            @Override
            public void onHttpRpcFinish(KmsHttpRpcResponse rsp) {
                GetLskfKdfConfigResponse res = (GetLskfKdfConfigResponse) rsp;
                if (!verifyLskfKdfConfig(res)) {
                    answerUpdateLskf(response, 5003);
                    return;
                }
                cache.setNonceServerGetLskfConfig(res.getResGetLSKFKDFConfig().getNonceS());
                cache.setLskfKdfConfig(res.getResGetLSKFKDFConfig().getLskfKdfConfig());
                next.run();
            }
        });
    }

    // updateLskf step 1: the CMK, downloaded with the old lskf2 and opened with the old lskf1;
    private void updateLskfDownloadCmk(final InitOsecKmsCach cache, final String oldPIN, final String newPIN, final IKmsResponse response) {
        // Step one of updateLskf: fetch and verify a config, derive the old keys from oldPIN,
        // download the CMK with the old lskf2, check the signature, and open the newest entry with
        // the Dae key and old lskf1. Server error 30 gives 5050, any other failure 1020.
        updateLskfConfig(cache, response, () -> {
            // generateLskfByC reads the lskf from mCallingPkgName's cache entry, so this value is
            // used in derivation when cache is that entry.
            cache.setLskf(oldPIN);
            final LskfGen old = generateLskfByC(cache.getLskfKdfConfig());
            final String nonceDevice = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
            // The lskf version is read from SpUtils rather than from mLskfVer.
            KmsDownLoadCmkRequest request = KmsDownLoadCmkRequest.newBuilder().setSsoid(cache.getSsoid())
                    .setDeviceId(cache.getDeviceId()).setTargetDeviceId(cache.getDeviceId())
                    .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                    .setLskf2Base64(old.lskf2).setNonceDeviceDownloadCmk(nonceDevice)
                    .setNonceServer(cache.getNonceServerGetLskfConfig())
                    .setEccCertStringCe(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe"))
                    .setLskfVersion(SpUtils.getLskfVer(KmsDaemonService.this)).build();
            NetworkAccessUtil.kmsDownloadCmk(getApplicationContext(), request, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse rsp) {
                    answerUpdateLskf(response, ((KmsDownLoadCmkResponse) rsp).getErrorCodeServer() == 30 ? 5050 : 1020);
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse rsp) {
                    OmkmsService.ResDownloadCMK res = ((KmsDownLoadCmkResponse) rsp).getResDownloadCMK();
                    byte[] cmk = null;
                    try {
                        // The signed message is the decoded nonce followed by every entry's bytes
                        // in list order. An empty list throws on get(0), which ends as cmk == null
                        // and 1020.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bos.write(Base64.decode(nonceDevice, Base64.NO_WRAP));
                        OmkmsService.ECMKReT newest = res.getEcmkReList().get(0);
                        for (OmkmsService.ECMKReT ecmkReT : res.getEcmkReList()) {
                            bos.write(ecmkReT.toByteArray());
                            // The highest version wins and ties keep the earlier entry; versions
                            // 2, 5, 5 choose the first 5.
                            newest = ecmkReT.getVersion() > newest.getVersion() ? ecmkReT : newest;
                        }
                        byte[] sig = OsecCryptoUtils.osecCmsSignatureUnPack(Base64.decode(res.getSig(), Base64.NO_WRAP));
                        if (KmsUtils.signatureVerifyWithCertAlias("KmsCertAi", bos.toByteArray(), sig)) {
                            // ECIES decryption with the Dae certificate and the saved dae private
                            // key gives ECMK4, which AES-GCM with the old lskf1 turns into the
                            // CMK.
                            byte[] ecmk4 = OsecCryptoUtils.osecEciesDecryptWithCert(
                                    KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertDae").getBytes(),
                                    SpUtils.getSkDae(KmsDaemonService.this).getBytes(), Base64.decode(newest.getB64EcmkReT(), Base64.NO_WRAP));
                            cmk = ecmk4 == null ? null : OsecCryptoUtils.osecAesGcmDecrypt(old.lskfByte1, ecmk4);
                        }
                    } catch (Exception e) {
                        KmsLog.ex(TAG, "updateLskf, DownloadCMK", e);
                    }
                    // Any failure above leaves cmk null and answers 1020; otherwise step two
                    // starts.
                    if (cmk == null) {
                        answerUpdateLskf(response, 1020);
                    } else {
                        updateLskfReUploadCmk(cache, cmk, old, newPIN, response);
                    }
                }
            });
        });
    }

    // updateLskf step 2: the CMK under the new lskf1/lskf2 as a new ECMK3, sent with REUploadCMK;
    private void updateLskfReUploadCmk(final InitOsecKmsCach cache, final byte[] cmk, final LskfGen old, final String newPIN, final IKmsResponse response) {
        // Step two of updateLskf: fetch a second config, since each nonce_s serves one request,
        // derive the new keys from newPIN, encrypt the CMK under them, wrap it for the Ae
        // certificate, and send both old and new lskf2.
        updateLskfConfig(cache, response, () -> {
            cache.setLskf(newPIN);
            final LskfGen lskfNew = generateLskfByC(cache.getLskfKdfConfig());
            // Inner encryption with lskf1 and outer with lskf2, the same order
            // uploadAndDownloadCmk uses and the reverse of what the download path undoes.
            byte[] eCmk1 = OsecCryptoUtils.osecAesGcmEncrypt(lskfNew.lskfByte2, OsecCryptoUtils.osecAesGcmEncrypt(lskfNew.lskfByte1, cmk));
            byte[] ecmk3Pack = OsecCryptoUtils.osecEciesEncryptWithCert(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertAe").getBytes(), eCmk1);
            KmsReUploadCmkRequest request = null;
            // An IllegalArgumentException from the builder leaves request null, which answers
            // 1020.
            try {
                request = KmsReUploadCmkRequest.newBuilder().setSsoid(cache.getSsoid()).setDeviceId(cache.getDeviceId())
                        .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                        .setLskf2StringOld(old.lskf2).setLskf2StringNew(lskfNew.lskf2)
                        .setNonceServiceForReqReUploadCmk(cache.getNonceServerGetLskfConfig())
                        .setEccCertCeString(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe"))
                        .setECmk3Base64(Base64.encodeToString(ecmk3Pack, Base64.NO_WRAP)).build();
            } catch (IllegalArgumentException e) {
                KmsLog.ex(TAG, "updateLskf, REUploadCMK", e);
            }
            if (request == null) {
                answerUpdateLskf(response, 1020);
                return;
            }
            NetworkAccessUtil.kmsReUploadCmk(getApplicationContext(), request, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse rsp) {
                    // Status 30 gives 5050, as in the download step; any other failure gives 1020.
                    answerUpdateLskf(response, ((KmsReUploadCmkResponse) rsp).getResponseStatusCode() == 30 ? 5050 : 1020);
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse rsp) {
                    // On success the cache holds the new lskf1, lskf2 and the plaintext CMK; the
                    // lskf version stored in SpUtils is not changed here.
                    cache.setLskfByte1(lskfNew.lskfByte1);
                    cache.setLskf2Base64(lskfNew.lskf2);
                    cache.setCmk(cmk);
                    answerUpdateLskf(response, 0);
                }
            });
        });
    }

    // generates a new cmk, uploads it encrypted with lskf1 and lskf2, then fetches lskf config again;
    private void uploadAndDownloadCmk(byte[] lskfByte1, byte[] lskfByte2) {
        //设置接口标示符
        interfaceTag = 70000;
        // Creates a new CMK and uploads it: the CMK is encrypted with lskf1, then lskf2, then
        // ECIES for the Ae certificate, wrapped as ECMK3 version 0 in a claim, signed with the
        // EcKeyPairDai key over nonce_s + claim, and the signed claim is ECIES-encrypted for the
        // Ce certificate. Success re-enters getLskfConfig(false) to download the CMK just stored.
        byte[] cmk = OsecCryptoUtils.genOsecAesKey(256);

        byte[] cmkDsSizeGen = new byte[CMK_KEY_LEN];

        // Copies the first 32 bytes, so the plaintext is 32 bytes.
        System.arraycopy(cmk, 0, cmkDsSizeGen, 0, CMK_KEY_LEN);

        byte[] eCmk = OsecCryptoUtils.osecAesGcmEncrypt(lskfByte1, cmkDsSizeGen);

        byte[] eCmk1 = OsecCryptoUtils.osecAesGcmEncrypt(lskfByte2, eCmk);

        //build an ECMK3
        byte[] ecmk3Pack = OsecCryptoUtils.osecEciesEncryptWithCert(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertAe").getBytes(),
                eCmk1);

        KmsLog.d(TAG, "UploadCMK_request,String base64,ecmk3Pack: " + Base64.encodeToString(ecmk3Pack, Base64.NO_WRAP));

        // Version 0 marks the uploaded ECMK3; downloads later choose the highest version returned.
        OmkmsService.ECMK3 ecmk3 = OmkmsService.ECMK3.newBuilder().setVersion(0)
                .setB64Ecmk3(Base64.encodeToString(ecmk3Pack, Base64.NO_WRAP))
                .build();

        // lskf2 here comes from the cache entry, set from mLskfGen by getLskfConfig or
        // addDeviceInit, so it matches the lskfByte2 used above.
        final OmkmsService.ReqUploadCMKClaim claim = OmkmsService.ReqUploadCMKClaim.newBuilder()
                .setAccountId(cacheMap.get(mCallingPkgName).getSsoid())
                .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                .setLskf2(cacheMap.get(mCallingPkgName).getLskf2Base64())
                .setEcmk3(ecmk3)
                .setLskfVersion(mLskfVer)
                .build();

        // The signature covers nonce_s followed by the claim; e.g. a 16-byte nonce_s and a
        // 500-byte claim give 516 bytes with the claim at offset 16.
        byte[] nonceS = Base64.decode(cacheMap.get(mCallingPkgName).getNonceServerGetLskfConfig(), Base64.NO_WRAP);

        byte[] sigMsg = new byte[nonceS.length + claim.toByteArray().length];

        System.arraycopy(nonceS, 0, sigMsg, 0, nonceS.length);
        System.arraycopy(claim.toByteArray(), 0, sigMsg, nonceS.length, claim.toByteArray().length);

        byte[] sig = KmsUtils.generateSignature("EcKeyPairDai", sigMsg);

        // Without a signature, 5003 is reported and nothing is sent.
        if (null == sig) {
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
            KmsLog.ex(new Exception("signature is null"));
            DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+interfaceTag+1001);
            return;
        }

        String sigPack = Base64.encodeToString(OsecCryptoUtils.osecCmsSignaturePack(sig), Base64.NO_WRAP);

        OmkmsService.ReqUploadCMKEClaim reqUploadCMKEClaim = OmkmsService.ReqUploadCMKEClaim.newBuilder()
                .setSig(sigPack)
                .setClaim(claim)
                .build();

        byte[] eclaim = OsecCryptoUtils.osecEciesEncryptWithCert(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe").getBytes(),
                reqUploadCMKEClaim.toByteArray());

        OmkmsService.ReqUploadCMK reqUploadCMK = OmkmsService.ReqUploadCMK.newBuilder()
                .setEclaim(ByteString.copyFrom(eclaim, 0, eclaim.length))
                .build();

        final KmsUploadCmkRequest uploadCmkRequest = KmsUploadCmkRequest.newBuilder()
                .setReqUploadCMK(reqUploadCMK)
                .build();

        NetworkAccessUtil.kmsUploadCmk(getApplicationContext(), uploadCmkRequest, new IKmsRpcCallBackListener() {
            @Override
            public void onHttpRpcError(KmsHttpRpcResponse response) {
                KmsLog.e("UploadCmk onHttpRpcError");
                KmsUploadCmkResponse rsp = (KmsUploadCmkResponse) response;
                int code = rsp.getServerErrorCode();
                // Server code 21 restarts from the config fetch, which gets a fresh nonce_s; any
                // other code logs digests of the request and reports 1020 through the cache's
                // OsecKeyStore.
                if (code == 21) {
                    //retry;
                    getLskfConfig(false);
                    return;
                } else {
                    logUploadCmk(claim,uploadCmkRequest.getUuid());
                    cacheMap.get(mCallingPkgName).getOsecKeyStore().setErrorCode(1020)
                            .setErrorMessage("Osec KeyStore init fail");
                    setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore());
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+code);
                }
            }

            @Override
            public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                KmsUploadCmkResponse rsp = (KmsUploadCmkResponse) response;
                // mLskfGen is still set, so the follow-up getLskfConfig skips verification and
                // derivation and goes straight to downLoadCmk.
                KmsLog.d(TAG, "UploadCMK_response,result: " + rsp.getResUploadCMK().getResult());
                // fetch lskf config;
                getLskfConfig(false);

            }
        });
    }

    /**
     * Downloads the CMK list for this device, checks the server signature over the device nonce
     * plus all entries, picks the highest version, decrypts it with the Dae key and lskf1, imports
     * the CMK into AndroidKeyStore as KmsCmk, saves the lskf version and starts a whitelist fetch.
     * Server codes 19 and 24 switch to the upload path instead.
     */
    private void downLoadCmk() {

        try {
            // 设置接口标示符
            interfaceTag = 50000;
            String nonceDevice = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
            String pemCertStringCe = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe");
            // Stored so the reply's signature can be checked against the same nonce.
            cacheMap.get(mCallingPkgName).setNonceDeviceDownloadCmk(nonceDevice);
            final KmsDownLoadCmkRequest.Builder downLoadCmkRequestBuilder = KmsDownLoadCmkRequest.newBuilder();
            final KmsDownLoadCmkRequest request = downLoadCmkRequestBuilder
                    .setSsoid(cacheMap.get(mCallingPkgName).getSsoid())
                    .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                    .setTargetDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                    .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                    .setLskf2Base64(cacheMap.get(mCallingPkgName).getLskf2Base64())
                    .setNonceDeviceDownloadCmk(nonceDevice)
                    .setNonceServer(cacheMap.get(mCallingPkgName).getNonceServerGetLskfConfig())
                    .setEccCertStringCe(pemCertStringCe)
                    .setLskfVersion(mLskfVer)
                    .build();

            if (request == null) {
                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
            }

            NetworkAccessUtil.kmsDownloadCmk(getApplicationContext(), request, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsDownLoadCmkResponse rsps = (KmsDownLoadCmkResponse) response;
                    KmsLog.e(TAG, "DownloadCMK onHttpRpcError.");
                    int errResultId = 1020;
                    // Code 29 reports 1020; code 30 reports 5050; code 12 wipes all local data and
                    // reports 1020. The cache's OsecKeyStore is marked unavailable in every case.
                    if (rsps.getErrorCodeServer() == 29) {
                        KmsLog.e(TAG, "DownloadCMK_response,fail,device had root,not allow to download Cmk.");
                    } else if (rsps.getErrorCodeServer() == 30) {
                        KmsLog.e(TAG, "DownloadCMK_response,fail,lskf not match to server data.");
                        errResultId = 5050;
                    } else if (rsps.getErrorCodeServer() == 12) {
                        //clear all local data;
                        KmsLog.e(TAG, "DownloadCMK_response,fail,device cert not found,clear all local data.");
                        KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                    }
                    setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore().setErrorCode(errResultId).setAvailable(false));
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getErrorCodeServer());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {

                    try {
                        KmsDownLoadCmkResponse rsps = (KmsDownLoadCmkResponse) response;
                        KmsLog.d(TAG, "DownloadCMK_response,onHttpRpcFinish,response code: " + rsps.getErrorCodeServer());
                        // Codes 19 and 24 arrive on the finish path and lead to a new CMK upload
                        // through getLskfConfig(true).
                        if (rsps.getErrorCodeServer() == 19
                                || rsps.getErrorCodeServer() == 24) {
                            KmsLog.w(TAG, "DownloadCMK_response, to getLskfConfig");
                            getLskfConfig(true);
                            return;
                        }

                        String signature = rsps.getResDownloadCMK().getSig();
                        byte[] sig = Base64.decode(signature, Base64.NO_WRAP);

                        List<OmkmsService.ECMKReT> ecmkReTList = rsps.getResDownloadCMK().getEcmkReList();

                        KmsLog.d(TAG, "DownloadCMK_response,String base64,signature: " + signature);

                        // An empty list reports 1020 with no signature check.
                        if (ecmkReTList.isEmpty()) {
                            KmsLog.e("ecmkReTList is empty.");
                            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                        } else {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            for (OmkmsService.ECMKReT ecmkReT : ecmkReTList) {
                                try {
                                    // write(byte[]) comes from OutputStream and declares
                                    // IOException, so the call must be caught.
                                    bos.write(ecmkReT.toByteArray());
                                } catch (IOException e) {
                                    KmsLog.ex(e);
                                    logDownloadCmk(downLoadCmkRequestBuilder,request.getUuid());
                                    return;
                                }

                            }

                            byte[] ecmkReTSum = bos.toByteArray();
                            // Signed message: the decoded nonce stored above, then every entry's
                            // bytes in list order.
                            byte[] bNonceDevice = Base64.decode(cacheMap.get(mCallingPkgName).getNonceDeviceDownloadCmk(), Base64.NO_WRAP);
                            byte[] sigMsg = new byte[bNonceDevice.length + ecmkReTSum.length];
                            System.arraycopy(bNonceDevice, 0, sigMsg, 0, bNonceDevice.length);
                            System.arraycopy(ecmkReTSum, 0, sigMsg, bNonceDevice.length, ecmkReTSum.length);

                            OmkmsService.ECMKReT chooseEcmkRet = ecmkReTList.get(0);

                            KmsLog.d(TAG, "DownloadCMK_response,String base64,signature: " + signature);
                            byte[] sigByteUnpack = OsecCryptoUtils.osecCmsSignatureUnPack(sig);

                            KmsLog.d(TAG, "DownloadCMK_response,osecCmsSignatureUnPack,sigUnpack:" + sigByteUnpack);
                            boolean verifyOk = KmsUtils.signatureVerifyWithCertAlias("KmsCertAi", sigMsg, sigByteUnpack);

                            if (verifyOk) {
                                // The highest version wins and ties keep the earlier entry.
                                chooseEcmkRet = ecmkReTList.get(0);

                                for (OmkmsService.ECMKReT ecmkReT : ecmkReTList) {

                                    KmsLog.d(TAG, "DownloadCMK_response,ecmk_re[0]: " + Base64.encodeToString(ecmkReT.toByteArray(), Base64.NO_WRAP));
                                    KmsLog.d(TAG, "DownloadCMK_response,ecmk_re[0]->version: " + ecmkReT.getVersion());
                                    if (ecmkReT.getVersion() > chooseEcmkRet.getVersion()) {
                                        chooseEcmkRet = ecmkReT;
                                    }
                                }

                                    //use ecc_key_pair's private to decrypt.(ECMK1)
                                    byte[] ecmk1 = Base64.decode(chooseEcmkRet.getB64EcmkReT(), Base64.NO_WRAP);

                                    String pemPrivateKeyDaeString = SpUtils.getSkDae(KmsDaemonService.this);

                                    String pemEcCertDaeString = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertDae");

                                    KmsLog.d(TAG, "DownloadCMK_response,pemEcCertDaeString:" + pemEcCertDaeString);

                                    // ECIES decryption with the Dae certificate and saved dae
                                    // private key gives ECMK4, which AES-GCM with the cached lskf1
                                    // turns into the CMK.
                                    byte[] ecmk4 = OsecCryptoUtils.osecEciesDecryptWithCert(
                                            pemEcCertDaeString.getBytes(), pemPrivateKeyDaeString.getBytes(), ecmk1);

                                    byte[] cmk = OsecCryptoUtils.osecAesGcmDecrypt(cacheMap.get(mCallingPkgName).getLskfByte1(), ecmk4);

                                    // A null CMK, for example from a lskf1 that does not match,
                                    // reports 1020 and stops.
                                    if (cmk == null) {
                                        KmsLog.e(TAG, "DownloadCMK_response,decrypt ecmk_1 fail.");
                                        setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                                        return;
                                    }
                                    cacheMap.get(mCallingPkgName).setCmk(cmk);

                                    KmsLog.d(TAG, "DownloadCMK_response,cmk decrypted, length: " + cmk.length);
                                    // Imported under the alias KmsCmk, which genEAppKey and
                                    // verifyToSave use to encrypt and decrypt app keys.
                                    OsecKeyStoreAesHelper.importAesKeyToKeyStore(cmk, "KmsCmk");
                                KmsLog.d(TAG, "DownloadCMK_response,choosed EcmkRet version:" + chooseEcmkRet.getVersion());

                                // The version is saved only now, after the import, so
                                // reqKmsInstance reloads the CMK if any step before this fails. No
                                // success callback is sent here; the app-key loop sends 0 when it
                                // finishes.
                                SpUtils.saveLskfVer(KmsDaemonService.this, mLskfVer);

                                // 成功获取cmk后尝试刷新白名单
                                getAppWhiteList();

                            } else {
                                // A failed signature wipes all local data and reports 5003.
                                KmsLog.e("verify fail, then to clean all local data.");
                                logDownloadCmk(downLoadCmkRequestBuilder,request.getUuid());
                                KmsLocalDataCleanUtil.clearAllLocalData(getApplicationContext());
                                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
                                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE +interfaceTag +1002);
                            }

                        }
                    } catch (Exception e) {
                        KmsLog.ex(e);
                        setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            // Builder argument errors and missing entries or certificates report 5003 through the
            // cache's OsecKeyStore, marked unavailable.
            KmsLog.ex(TAG, null, e);
            setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore()
                    .setErrorCode(5003).setAvailable(false));
        } catch (NullPointerException e) {
            KmsLog.ex(TAG, null, e);
            setReqKmsInstanceResponse(cacheMap.get(mCallingPkgName).getOsecKeyStore()
                    .setErrorCode(5003).setAvailable(false));
        }
    }

    /**
     * Returns the ids whose entry has code 20; uploadAppKeys generates new keys for these. Any
     * code other than 0 or 20 sends 5999 once for the batch; codes 0, 20, 7 for three ids return
     * the second id and send 5999.
     */
    private List<String> getAppIdsNeedGen(List<OmkmsService.AppKeyPerApp> appKeyPair) {
        List<String> ret = new ArrayList<>();
        boolean hasErrorInList = false;
        for (OmkmsService.AppKeyPerApp m : appKeyPair) {
            // 找到所有appID和err_code=20的appId列表.
            if (m.getErrCode() == 20) {
                ret.add(m.getAppId());
            } else {
                if (m.getErrCode() != 0) {
                    //if one or more wrong.
                    hasErrorInList = true;
                }
            }
        }
        if (hasErrorInList) {
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5999));
        }
        return ret;
    }

    /**
     * Entries with code 0 carry a key ready to be verified and saved.
     */
    private List<OmkmsService.AppKeyPerApp> getExistAppKeys(List<OmkmsService.AppKeyPerApp> appKeyPairs) {
        List<OmkmsService.AppKeyPerApp> ret = new ArrayList<>();
        // 找到所有err_code=0的appKey
        for (OmkmsService.AppKeyPerApp m : appKeyPairs) {
            if (m.getErrCode() == 0) {
                ret.add(m);
            }
        }
        return ret;
    }

    // 步骤1: 下载当前批次appId的appkey
    private void downloadAppKeys(List<String> appIds, String nonceS) {
        // Downloads keys for one batch with a fresh device nonce. Keys that exist are verified and
        // saved; ids needing generation go to the upload path; when none need generation the loop
        // moves to the next batch or finishes with success 0.
        try {
            //设置接口标示符
            interfaceTag = 80000;
            KmsLog.d(TAG, "downloadAppKey appIds:" + appIds);
            String nonceD = KmsUtils.getNonceDevice(NONCE_DEVICE_LEN);
            final KmsDownloadAppKeysRequest request = KmsDownloadAppKeysRequest.newBuilder()
                    .setNonceDevice(nonceD)
                    .setNonceServer(nonceS)
                    .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                    .setSsoid(mSsoid)
                    .setDeviceId(mDeviceId)
                    .setCertCeString(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe"))
                    .setAppidList(appIds).build();
            if (request == null) {
                onGetWhiteListFinished(false);
                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                return;
            }

            // Ids leave the pending list once the request is built, so a batch that fails is not
            // requested again by this loop.
            mAppIdsToUpdate.removeAll(appIds);

            NetworkAccessUtil.kmsDownLoadAppKeys(getApplicationContext(), request, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsLog.e(TAG, "downloadAppkey, onHttpRpcError");
                    // An RPC error reports 5400, clears the fetch flag and logs the server code.
                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5400).setErrorMessage("downloadAppkey onHttpRpcError"));
                    onGetWhiteListFinished(false);
                    KmsDownloadAppkeyResponse rsp = (KmsDownloadAppkeyResponse) response;
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsp.getErrorCodeServer());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    KmsDownloadAppkeyResponse rsps = (KmsDownloadAppkeyResponse) response;
                    List<OmkmsService.AppKeyPerApp> appKeyPairs = rsps.getResDownloadAppKey().getAppKeyList();
                    KmsLog.d(TAG, "downloadAppKey, onHttpRpcFinish, , fetched size:" + appKeyPairs.size());
                    //step1: 找到所有appID和err_code=20的appId列表.
                    List<String> appIdsNeedGen = getAppIdsNeedGen(appKeyPairs);
                    //step2: 找到所有err_code=0的appKey
                    List<OmkmsService.AppKeyPerApp> existAppKeys = getExistAppKeys(appKeyPairs);
                    //step3: 遍历上一步的集合, 验签, 解密, 保存
                    if (existAppKeys.size() > 0) {
                        // The same nonceD that was sent is passed on, because each key's signature
                        // covers it.
                        saveExistAppKeys(existAppKeys, nonceD);
                    }
                    //step4: 遍历上一步拿到的appId列表, 准备上传数据.
                    if (appIdsNeedGen.size() > 0) {
                        // The upload path later requests getNonceSToDownloadAppKeys for the
                        // current batch again, so newly generated keys are downloaded in a later
                        // round.
                        getNonceSToUploadAppKeys(appIdsNeedGen);
                    }

                    // 如果都拿的到,那么结束,否则,递归
                    if (appIdsNeedGen.size() == 0) {
                        // Reached only when nothing needed generation: another batch if ids
                        // remain, otherwise success 0 to mCallingPkgName.
                        if (mAppIdsToUpdate.size() > 0) {
                            // 获取下一批appkeys;
                            configNextAppIdsBatch();
                            getNonceSToDownloadAppKeys();
                        } else {
                            onGetWhiteListFinished(true);
                            setReqKmsInstanceResponse(new OsecKeyStore().setAvailable(true).setErrorCode(0));
                        }
                    }
                }
            });

        } catch (IllegalArgumentException e) {
            KmsLog.ex(TAG, "downloadAppkey, ex.", e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020).setErrorMessage("init OsecKeyStore fail."));
            onGetWhiteListFinished(false);
            return;
        }
    }

    // 准备上树的appId列表, 获取Ns
    private void getNonceSToUploadAppKeys(final List<String> appIds) {
        // Gets a fresh nonce_s from the server, then uploads new keys for the given ids; failures
        // report 1020 and clear the fetch flag.
        KmsLog.d(TAG, "getNonceSToUploadAppKeys: begin, appIds:" + appIds);
        try {
            final KmsHandleAppKeyInitRequest kmsAecRequest = KmsHandleAppKeyInitRequest.newBuilder()
                    .setDeviceId(mDeviceId)
                    .setSsoid(mSsoid)
                    .setEccCertCeString(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe")) .build();
            NetworkAccessUtil.kmsHandleAppKeyInit(getApplicationContext(), kmsAecRequest, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsLog.e(TAG, "getNonceSToUploadAppKeys onHttpRpcError");
                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020).setAvailable(false));
                    onGetWhiteListFinished(false);
                    KmsHandleAppKeyInitResponse rsps = (KmsHandleAppKeyInitResponse) response;
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getServerErrorCode());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    KmsLog.d(TAG, "kmsHandleAppKeyInit, onHttpRpcFinish");
                    KmsHandleAppKeyInitResponse rsps = (KmsHandleAppKeyInitResponse) response;
                    String nonceS = rsps.getResHandleAppKeyInit().getNonceS();
                    uploadAppKeys(nonceS, appIds);
                }
            });
        } catch (Exception e) {
            KmsLog.ex(TAG, "getNonceSToUploadAppKeys", e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020).setAvailable(false));
            onGetWhiteListFinished(false);
        }
    }

    // 获取下一次的白名单appID列表
    private void configNextAppIdsBatch() {
        // Puts the first min(10, pending) ids into the current batch without removing them;
        // downloadAppKeys removes them. With 12 pending, the batch is the first 10, then the
        // remaining 2.
        int maxAppCnt = DOWNLOAD_APPKEYS_LIMIT;
        mAppIdsCurBatch.clear();
        if (mAppIdsToUpdate.size() >= maxAppCnt) {
            mAppIdsCurBatch.addAll(mAppIdsToUpdate.subList(0, maxAppCnt));
        } else {
            mAppIdsCurBatch.addAll(mAppIdsToUpdate.subList(0, mAppIdsToUpdate.size()));
        }
        return;
    }

    // 步骤1: 获取需要更新的白名单列表
    private void getAppWhiteList() {
        // Checking and setting the flag under one lock lets only one caller through; the flag
        // stays set until onGetWhiteListFinished runs.
        synchronized (this) {
            if (mGettingWhiteList) {
                KmsLog.e(TAG, "getAppWhiteList is in process");
                return;
            }
            mGettingWhiteList = true;
        }

        try {
            //设置接口标示符
            interfaceTag = 120000;

            // The device nonce sent here is decoded again below as the prefix of the signed
            // message.
            final KmsGetAppWhiteListRequest request = new KmsGetAppWhiteListRequest.Builder()
                    .setNonceDeviceBase64(KmsUtils.getNonceDevice(NONCE_DEVICE_LEN))
                    .build();

            KmsHttpUtil.rpcCall(getApplicationContext(), request,
                    new IKmsRpcCallBackListener() {
                        @Override
                        public void onHttpRpcError(KmsHttpRpcResponse response) {
                            KmsLog.e(TAG, "GetAppWhiteList onHttpRpcError");
                            onGetWhiteListFinished(false);
                            // An RPC error reports 1020 only when no OpenIdAppKey alias exists
                            // yet.
                            if (!KmsDataDetectionUtil.isAliasContains("OpenIdAppKey")) {
                                setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                            }
                            KmsGetAppWhiteListResponse rsps = (KmsGetAppWhiteListResponse) response;
                            DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getStatusCode());
                        }

                        @Override
                        public void onHttpRpcFinish(KmsHttpRpcResponse response) {

                            try {
                                KmsGetAppWhiteListResponse rsps = (KmsGetAppWhiteListResponse) response;
                                KmsLog.d(TAG, "onHttpRpcFinish, response:" + response);
                                //needs verify;
                                byte[] sig = rsps.resGetAppWhiteList().getSig().toByteArray();
                                byte[] nonceDevice = Base64.decode(request.getNonceD(), Base64.NO_WRAP);
                                byte[] claim = rsps.resGetAppWhiteList().getClaim().toByteArray();
                                byte[] sigMsg = new byte[nonceDevice.length + claim.length];
                                System.arraycopy(nonceDevice, 0, sigMsg, 0, nonceDevice.length);
                                System.arraycopy(claim, 0, sigMsg, nonceDevice.length, claim.length);
                                boolean verify = false;
                                String pemKmsAi = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCi");
                                // A missing certificate leaves verify false, which clears the flag
                                // and logs without storing anything.
                                if (!TextUtils.isEmpty(pemKmsAi)) {
                                    verify = OsecCryptoUtils.osecEcdsaVerify(pemKmsAi.getBytes(), sigMsg, sig);
                                    KmsLog.d(TAG, "verify ret: " + verify);
                                }

                                if (!verify) {
                                    KmsLog.e("verify fail");
                                    onGetWhiteListFinished(false);
                                    DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+interfaceTag+1002);
                                    return;
                                }

                                LocalCacheManager cacheManager = LocalCacheManager.getInstance(KmsDaemonService.this);
                                // The verified response and this service go to LocalCacheManager;
                                // nothing here clears the fetch flag on this path.
                                cacheManager.insertWhiteListApps(rsps, KmsDaemonService.this);

                            } catch (Exception e) {
                                KmsLog.ex(e);
                                onGetWhiteListFinished(false);
                            }
                        }
                    });

        } catch (Exception e) {
            KmsLog.ex(e);
            onGetWhiteListFinished(false);
        }
        // Logged once the request has been issued, before any callback runs.
        KmsLog.d(TAG, "getAppWhiteList, finish");
    }

    /**
     * Makes one app key for upload: 32 bytes of a fresh key are AES-GCM encrypted in the key store
     * under KmsCmk, the four result parts are CMS-packed, ECIES-encrypted for the Ae certificate
     * and wrapped as version 0.
     */
    private OmkmsService.EAppKey genEAppKey(String appId) {
        byte[] appKey = OsecCryptoUtils.genOsecAesKey(256);
        byte[] appKeyDsBit = new byte[APP_KEY_LEN];

        System.arraycopy(appKey, 0, appKeyDsBit, 0, APP_KEY_LEN);

        // The four parts are passed in order 0 to 3; verifyToSave unpacks the same four for
        // decryption.
        List<byte[]> aesResults = OsecKeyStoreAesHelper.aesGcmNoPaddingEncrypt(appKeyDsBit, "KmsCmk");
        byte[] encAppKey = OsecCryptoUtils.osecCmsEncryptPack(aesResults.get(0), aesResults.get(1),
                aesResults.get(2), aesResults.get(3));

        byte[] encAppKeyBySkAe = OsecCryptoUtils
                .osecEciesEncryptWithCert(
                        KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertAe").getBytes(),
                        encAppKey);

        return OmkmsService.EAppKey.newBuilder().setAppId(appId).setVersion(0).setEAppKey2(ByteString.copyFrom(encAppKeyBySkAe, 0, encAppKeyBySkAe.length)).build();
    }

    /**
     * Uploads new keys for the given ids: builds a claim with the keys, account, device and a
     * fresh nonce, signs nonce_s + claim with the EcKeyPairDai key, encrypts the claim for the Ce
     * certificate and sends it. A verified reply downloads the current batch again.
     */
    private void uploadAppKeys(String nonceS, List<String> appIds) {

        //设置接口标示符
        interfaceTag = 110000;

        List<OmkmsService.EAppKey> appKeys = new ArrayList<>();
        for (String appid : appIds) {
            appKeys.add(genEAppKey(appid));
        }

        // These raw nonce bytes go into the claim; verifyUploadAppKeys checks the reply signature
        // against them.
        byte[] nonceDBytes = KmsUtils.getNonceDBytes(NONCE_DEVICE_LEN);
        OmkmsService.ReqUploadAppKeysClaim reqUploadAppKeysClaim = OmkmsService.ReqUploadAppKeysClaim.newBuilder()
                .addAllAppKeys(appKeys)
                .setDeviceStatus((new AndroidDeviceInfo(getApplicationContext())).toString())
                .setSsoid(mSsoid)
                .setDeviceId(mDeviceId)
                .setNonceD(ByteString.copyFrom(nonceDBytes, 0, nonceDBytes.length))
                .build();

        // Signed message: decoded nonce_s followed by the claim.
        byte[] nonceS_ = Base64.decode(nonceS, Base64.NO_WRAP);

        byte[] claim = reqUploadAppKeysClaim.toByteArray();
        byte[] sigMsg = new byte[nonceS_.length + claim.length];
        System.arraycopy(nonceS_, 0, sigMsg, 0, nonceS_.length);
        System.arraycopy(claim, 0, sigMsg, nonceS_.length, claim.length);
        byte[] signature = KmsUtils.generateSignature("EcKeyPairDai", sigMsg);

        // Without a signature, 1020 is reported, the fetch flag is cleared and nothing is sent.
        if (null == signature) {
            KmsLog.ex(TAG, null, new Exception("signature is null"));
            DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+interfaceTag+1002);
            setReqKmsInstanceResponse(new OsecKeyStore().setAvailable(false).setErrorCode(1020));
            onGetWhiteListFinished(false);
            return;
        }

        byte[] sigPack = OsecCryptoUtils.osecCmsSignaturePack(signature);

        KmsLog.d(TAG, "uploadAppKeys, nonceS:" + nonceS);
        KmsLog.d(TAG, "uploadAppKeys, signature:" + Base64.encodeToString(sigPack, Base64.NO_WRAP));
        byte[] eClaim = OsecCryptoUtils.osecEciesEncryptWithCert(
                KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe").getBytes(),
                reqUploadAppKeysClaim.toByteArray());


        OmkmsService.ReqUploadAppKeys.Builder appKeysBuilder = OmkmsService.ReqUploadAppKeys.newBuilder();

        OmkmsService.ReqUploadAppKeys reqUploadAppKeys = appKeysBuilder.setEclaim(ByteString.copyFrom(eClaim, 0, eClaim.length))
                .setSignature(ByteString.copyFrom(sigPack, 0, sigPack.length))
                .build();

        final KmsUploadAppKeysRequest request = KmsUploadAppKeysRequest.newBuilder().setReqUploadAppKey(reqUploadAppKeys).build();

        NetworkAccessUtil.kmsUploadAppKeys(getApplicationContext(), request,
                new IKmsRpcCallBackListener() {
                    @Override
                    public void onHttpRpcError(KmsHttpRpcResponse response) {
                        KmsLog.e(TAG, "uploadAppKeys onHttpRpcError");
                        // An upload error clears the fetch flag and logs the server code, with no
                        // callback to the client.
                        onGetWhiteListFinished(false);
                        KmsUploadAppKeysResponse rsps = (KmsUploadAppKeysResponse) response;
                        DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getErrorCodeServer());
                    }

                    @Override
                    public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                        KmsLog.d(TAG, "uploadAppKeys onHttpRpcFinish, appIds:" + appIds);
                        try {
                            KmsUploadAppKeysResponse rsps = (KmsUploadAppKeysResponse) response;
                            boolean verify = verifyUploadAppKeys(rsps, reqUploadAppKeysClaim.getNonceD().toByteArray());
                            // On a failed check or an empty id list the next batch is taken; on
                            // success the same batch is downloaded again to fetch the new keys.
                            if (!verify || appIds.size() <= 0) {
                                KmsLog.e("verify fail");
                                configNextAppIdsBatch();
                                getNonceSToDownloadAppKeys();
                                return;
                            }
                            getNonceSToDownloadAppKeys();
                        } catch (Exception e) {
                            KmsLog.ex(e);
                            onGetWhiteListFinished(false);
                        }
                    }
                });

    }


    // 获取nonce of S, 然后下载当前批次的appkey
    private void getNonceSToDownloadAppKeys() {
        try {
            //设置接口标示符
            interfaceTag = 90000;
            final KmsHandleAppKeyInitRequest kmsAecRequest = KmsHandleAppKeyInitRequest.newBuilder()
                    .setDeviceId(mDeviceId)
                    .setSsoid(mSsoid)
                    .setEccCertCeString(KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCe"))
                    .build();
            NetworkAccessUtil.kmsHandleAppKeyInit(getApplicationContext(), kmsAecRequest, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsLog.e(TAG, "getNonceSToDownloadAppKey, kmsHandleAppKeyInit Error");
                    onGetWhiteListFinished(false);
                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020).setAvailable(false));
                    KmsHandleAppKeyInitResponse rsps = (KmsHandleAppKeyInitResponse) response;
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getServerErrorCode());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    KmsLog.d(TAG, "getNonceSToDownloadAppKey, kmsHandleAppKeyInit finish");
                    KmsHandleAppKeyInitResponse rsps = (KmsHandleAppKeyInitResponse) response;
                    String nonceS = rsps.getResHandleAppKeyInit().getNonceS();
                    downloadAppKeys(mAppIdsCurBatch, nonceS);
                }
            });
        } catch (Exception e) {
            KmsLog.ex(e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020).setAvailable(false));
            onGetWhiteListFinished(false);
        }
    }

    /**
     * Checks the upload reply: the message is nonceD followed by the returned claim, verified with
     * the certificate under alias KmsCertCi. A missing certificate gives false.
     */
    private boolean verifyUploadAppKeys(KmsUploadAppKeysResponse response, byte[] nonceD) {
        byte[] sign = response.getResUploadAppKeys().getSignature().toByteArray();
        byte[] claim = response.getResUploadAppKeys().getClaim().toByteArray();

        byte[] bothMsg = new byte[nonceD.length + claim.length];

        System.arraycopy(nonceD, 0, bothMsg, 0, nonceD.length);
        System.arraycopy(claim, 0, bothMsg, nonceD.length, claim.length);

        String pemKmsAi = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertCi");

        boolean verifyRet = false;
        if (!TextUtils.isEmpty(pemKmsAi)) {
            verifyRet = OsecCryptoUtils.osecEcdsaVerify(pemKmsAi.getBytes(), bothMsg, sign);
            KmsLog.d(TAG, "verifyUploadAppKeys verify ret: " + verifyRet);
        }
        return verifyRet;
    }

    // 步骤5: 验签和解密保存
    private Pair<String, String> verifyToSave(String appId, OmkmsService.ResAppKey resAppKey, String nonceD) {
        // Returns (ciphertext, iv) of the app key re-encrypted under OpenIdAppKey, or null. The
        // signed message is nonce + eAppKey1Re + one version byte; e.g. a 16-byte nonce and
        // 100-byte key give 117 bytes.
        Pair<String, String> retPair = null;

        try {
            byte[] sign = resAppKey.getSignature().toByteArray();
            byte[] eAppKey1Re = resAppKey.getEAppkey1Re().toByteArray();
            // The cast keeps the low 8 bits, so version 258 is signed as byte 2.
            byte version = (byte) resAppKey.getVersion();

            byte[] eAppKey1Msg = resAppKey.getEAppkey1Re().toByteArray();
            byte[] nonceDBytes = Base64.decode(nonceD, Base64.NO_WRAP);
            byte[] bothMsg = new byte[nonceDBytes.length + eAppKey1Msg.length + 1];
            System.arraycopy(nonceDBytes, 0, bothMsg, 0, nonceDBytes.length);
            System.arraycopy(eAppKey1Msg, 0, bothMsg, nonceDBytes.length, eAppKey1Msg.length);

            bothMsg[nonceDBytes.length + eAppKey1Msg.length] = version;

            byte[] unPackSign = OsecCryptoUtils.osecCmsSignatureUnPack(sign);
            boolean verifyRet = KmsUtils.signatureVerifyWithCertAlias("KmsCertAi", bothMsg, unPackSign);

            String pemPrivateKeyDaeString = SpUtils.getSkDae(KmsDaemonService.this);
            String pemPublicKeyDaeString = KeyStoreGetPemCertWithAliasHelper.getPemCertWithAlias("KmsCertDae");

            // Decryption runs regardless of the signature result; the key is used only when both
            // the check passed and decryption produced a value.
            byte[] eAppKey2 = OsecCryptoUtils.osecEciesDecryptWithCert(
                    pemPublicKeyDaeString.getBytes(), pemPrivateKeyDaeString.getBytes(), eAppKey1Re);

            if (verifyRet && null != eAppKey2) {
                List<byte[]> eAppKeys = OsecCryptoUtils.osecCmsEncryptUnPack(eAppKey2);
                byte[] appKey = OsecKeyStoreAesHelper.aesGcmNoPaddingDecrypt("KmsCmk", eAppKeys.get(0), eAppKeys.get(1), eAppKeys.get(2), eAppKeys.get(3));

                // The key store wrapper produces the (ciphertext, iv) pair that getAppKey reads
                // back as eAppKey and iv.
                retPair = KeyStoreAesHelper.encryptText("OpenIdAppKey", appKey);
                KmsLog.d(TAG, "appId:" + appId + ", appKey decrypted, length: " + appKey.length);
            } else {
                KmsLog.e(TAG, "downloadAppkey verify fail, appId:" + appId);
                DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+interfaceTag+1002);
            }
        } catch (Exception e) {
            KmsLog.ex(e);
        }

        return retPair;
    }

    /**
     * Verifies and re-encrypts each downloaded key, then updates only the pending rows whose id
     * succeeded and removes them from mAppInfosToUpdate; rows whose key failed keep their old
     * values and stay pending.
     */
    private void saveExistAppKeys(List<OmkmsService.AppKeyPerApp> appKeyPairs, String nonceD) {
        Map<String, Pair<String, String>> successSaved = new HashMap<>();
        for (OmkmsService.AppKeyPerApp m : appKeyPairs) {
            String appId = m.getAppId();
            Pair<String, String> tmp = verifyToSave(appId, m.getKey(), nonceD);
            if (tmp != null) {
                // 未满足条件的不修改也不保存.
                successSaved.put(appId, tmp);
            }
        }

        List<AppInfo> updated = new ArrayList<>();
        for (AppInfo info : mAppInfosToUpdate) {
            // For example, pending rows a, b, c with a and c saved update a and c, and b stays in
            // mAppInfosToUpdate.
            if (successSaved.keySet().contains(info.appId)) {
                info.eAppKey = successSaved.get(info.appId).first;
                info.iv = successSaved.get(info.appId).second;
                KmsLog.d(TAG, "downloadAppkeys, b4 update db, appId:" + info.appId + ", eAppKey:" + info.eAppKey);
                updated.add(info);
            }
        }

        // 将updated从asToUpdate中删除.
        mAppInfosToUpdate.removeAll(updated);
        // 保存
        KmsLog.d(TAG, "After download appkey, update appInfo size:" + updated.size());
        LocalCacheManager.getInstance(KmsDaemonService.this).updateAllInfo(updated);
    }

    /**
     * Stores the device id and requests the server certificate chain. Success stores the Ce and Ci
     * certificates, their strings and the chain, then calls addDeviceInit; an error clears the
     * cache entry and reports 5100.
     */
    private void getServerCertChain(String deviceId) {
        try {
            //设置接口标示符
            interfaceTag = 10000;
            cacheMap.get(mCallingPkgName).setDeviceId(deviceId);
            KmsGetServerCertChainRequest kmsGetServerCertChainRequest = new KmsGetServerCertChainRequest();
            NetworkAccessUtil.kmsGetServerCertChain(getApplicationContext(), kmsGetServerCertChainRequest, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsLog.d(TAG, "GetServerCertChain httpError");
                    cacheMap.get(mCallingPkgName).clearCache();
                    setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5100));
                    KmsGetServerCertChainResponse rsps = (KmsGetServerCertChainResponse) response;
                    // Logged as 3010000 plus the status code, not through interfaceTag; status 5
                    // is logged as 3010005.
                    DcsHelper.logSubmit(getApplicationContext(),3010000 + rsps.getStatusCode());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    KmsLog.d(TAG, "GetServerCertChain, onHttpRpcFinish.");
                    KmsGetServerCertChainResponse rsps = (KmsGetServerCertChainResponse) response;
                    InitOsecKmsCach cache = cacheMap.get(mCallingPkgName);
                    try {
                        cache.setEccCertCe(rsps.getEccCertCe());
                        cache.setEccCertCi(rsps.getEccCertCi());
                        cache.setCertChainGetServerCert(rsps.getEccCertChain());
                        cache.setEccCertCeString(rsps.getEccCertCeString());
                        cache.setEccCertCiString(rsps.getEccCertCiString());

                        addDeviceInit();

                    } catch (Exception e) {
                        KmsLog.ex(e);
                        cacheMap.get(mCallingPkgName).clearCache();
                        setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(1020));
                    }
                }
            });
        } catch (Exception e) {
            KmsLog.ex(e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
        }
    }

    /**
     * Enrollment needs the root CA certificates; when they cannot be loaded, 5040 is reported and
     * no request is sent.
     */
    private void addDeviceToKmsServerInit(String deviceId) {

        if (KmsX509CertManager.loadRootCertsFromFile(getApplicationContext()) == null) {
            KmsLog.e(TAG, "addDeviceToKmsServerInit:Fatal error,cannot load Root CA certs.");
            DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.FATAL_CERT_ROOT_NOT_FOUND);
            OsecKeyStore osecKeyStore = new OsecKeyStore();
            osecKeyStore.setAvailable(false);
            osecKeyStore.setErrorCode(5040).setErrorMessage("Cert roots cannot found!.");
            setReqKmsInstanceResponse(osecKeyStore);
            return;
        }
        getServerCertChain(deviceId);
    }


    /**
     * Copies code, message, request id and time into a new object, so setSmsCode can send it after
     * clearing aidlResponseMap; null gives null.
     */
    private AidlResponse aidlResponseClone(AidlResponse aidlResponse) {
        if (null == aidlResponse) {
            return null;
        }
        AidlResponse aid = new AidlResponse();
        aid.setErrorCode(aidlResponse.getErrorCode()).setErroMessage(aidlResponse.getErroMessage()).setRequestId(aidlResponse.getRequestId()).setLastTime(aidlResponse.getLastTime());
        return aid;
    }

    /**
     * Needs token, account, device, both certificate strings and a package; otherwise 5002. Sends
     * AddDeviceInit with a fresh nonce and device info; a verified reply stores nonce_s, sends
     * 5200 with the SMS recipient, and derives lskf1 and lskf2 from the returned config.
     */
    private void addDeviceInit() {

        if (!(cacheMap == null || cacheMap.get(mCallingPkgName) == null || cacheMap.get(mCallingPkgName).getToken() == null
                || cacheMap.get(mCallingPkgName).getSsoid() == null || cacheMap.get(mCallingPkgName).getDeviceId() == null
                || cacheMap.get(mCallingPkgName).getEccCertCeString() == null || cacheMap.get(mCallingPkgName).getEccCertCiString() == null
                || mCallingPkgName == null)) {
            OsecKeyStore osecKeyStore = new OsecKeyStore();
            try {

                BrandInfo brandInfo = new BrandInfo();
                OmkmsService.DeviceInfo device = brandInfo.getDeviceInfo();

                KmsLog.d(TAG, "addDeviceInit: " + device.toString());

                //设置接口标示符
                interfaceTag = 20000;
                final KmsAddDeviceInitRequest request = KmsAddDeviceInitRequest.newBuilder()
                        .setToken(cacheMap.get(mCallingPkgName).getToken())
                        .setSsoid(cacheMap.get(mCallingPkgName).getSsoid())
                        .setAppPackage(mCallingPkgName)
                        .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                        .setNonceD(KmsUtils.getNonceDevice(NONCE_DEVICE_LEN))
                        .setDeviceInfo(device) // set device base info;
                        .setCertCe(cacheMap.get(mCallingPkgName).getEccCertCeString())
                        .build();

                if (null == request) {
                    osecKeyStore.setAvailable(false);
                    osecKeyStore.setErrorCode(1020);
                    setReqKmsInstanceResponse(osecKeyStore);
                    return;
                }

                // Set before sending, whatever the reply turns out to be.
                isSmsCodeHadBeenSent = true;
                NetworkAccessUtil.kmsAddDeviceInit(getApplicationContext(), request, new IKmsRpcCallBackListener() {
                    @Override
                    public void onHttpRpcError(KmsHttpRpcResponse response) {
                        KmsLog.e(TAG, "AddDeviceInit, onHttpRpcError." + String.valueOf(request));
                        OsecKeyStore osecKeyStore = new OsecKeyStore();
                        osecKeyStore.setErrorCode(1020);
                        setReqKmsInstanceResponse(osecKeyStore);
                        KmsAddDeviceInitResponse rsps = (KmsAddDeviceInitResponse) response;
                        DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getStatusCode());
                    }

                    @Override
                    public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                        KmsAddDeviceInitResponse rsps = (KmsAddDeviceInitResponse) response;

                        OmkmsService.LSKF_KDF_Config lskf_kdf_config = rsps.getResAddDeviceInit().getLskfKdfConfig();

                        byte[] signature_ = rsps.getResAddDeviceInit().getSig().toByteArray();

                        // Signed message: decoded device nonce followed by the config, checked
                        // with the Ci certificate string from getServerCertChain; an empty string
                        // fails the check.
                        byte[] nonceD = Base64.decode(request.getNonceD(), Base64.NO_WRAP);
                        byte[] lskfKdfConfigBytes = lskf_kdf_config.toByteArray();
                        byte[] aidlResponseMsg = new byte[nonceD.length + lskfKdfConfigBytes.length];

                        System.arraycopy(nonceD, 0, aidlResponseMsg, 0, nonceD.length);
                        System.arraycopy(lskfKdfConfigBytes, 0, aidlResponseMsg, nonceD.length, lskfKdfConfigBytes.length);

                        String mPemEccCertCiString = cacheMap.get(mCallingPkgName).getEccCertCiString();
                        boolean verifyRet = TextUtils.isEmpty(mPemEccCertCiString) ? false : OsecCryptoUtils.osecEcdsaVerify(mPemEccCertCiString.getBytes(), aidlResponseMsg, signature_);

                        if (verifyRet) {
                            // setSmsCode refuses to proceed until this nonce_s is stored.
                            cacheMap.get(mCallingPkgName).setNonceServer(rsps.getNonceServer());
                            String sms_code_recipient = rsps.getResAddDeviceInit().getSmscodeRecipient();
                            KmsLog.d(TAG, "AddDeviceInit_res,String Base64 from server,nonce_s: " + rsps.getNonceServer() + ",sms_code_recipient: " + sms_code_recipient);
                            AidlResponse aidlResponse = new AidlResponse();
                            // Code 5200 with the SMS recipient in the message field goes to every
                            // registered callback.
                            aidlResponse.setErrorCode(5200).setErroMessage(sms_code_recipient);
                            setSmsCodeResponse(aidlResponse);
                            // Deriving now sets mLskfGen, so the getLskfConfig after AddDeviceDone
                            // skips its own check and derivation.
                            mLskfGen = generateLskfByC(rsps.getResAddDeviceInit().getLskfKdfConfig());

                            cacheMap.get(mCallingPkgName).setLskfByte1(mLskfGen.lskfByte1);
                            cacheMap.get(mCallingPkgName).setLskf2Base64(mLskfGen.lskf2);
                        } else {

                            KmsLog.e("verify fail." + String.valueOf(request));
                            OsecKeyStore osecKeyStore = new OsecKeyStore();
                            osecKeyStore.setAvailable(false);
                            osecKeyStore.setErrorCode(1020);
                            setReqKmsInstanceResponse(osecKeyStore);
                            DcsHelper.logSubmit(getApplicationContext(),ThreeSegmentStatusCode.INNER_BASE+interfaceTag+1002);
                            return;
                        }
                    }
                });
            } catch (Exception e) {
                KmsLog.ex(e);
                osecKeyStore.setAvailable(false).setErrorCode(1020);
                setReqKmsInstanceResponse(osecKeyStore);
            }
        } else {
            KmsLog.e("illegal param");
            OsecKeyStore osecKeyStore = new OsecKeyStore();
            osecKeyStore.setAvailable(false);
            osecKeyStore.setErrorCode(5002);
            setReqKmsInstanceResponse(osecKeyStore);
        }

    }


    /**
     * Last enrollment step: sends Ce, token, account, client IP, app package and device id;
     * success continues with getLskfConfig(false) to load or create the CMK, an error reports
     * 5101.
     */
    private void addDeviceDon() {
        try {
            //设置接口标示符
            interfaceTag = 40000;
            final KmsAddDeviceDoneRequest doneRequest = KmsAddDeviceDoneRequest.newBuilder()
                    .setCertCeString(cacheMap.get(mCallingPkgName).getEccCertCeString())// CE
                    .setToken(cacheMap.get(mCallingPkgName).getToken())
                    .setSsoid(cacheMap.get(mCallingPkgName).getSsoid())
                    .setClienIp(cacheMap.get(mCallingPkgName).getClientIp())
                    .setAppPackage(cacheMap.get(mCallingPkgName).getAppPackage())
                    .setDeviceId(cacheMap.get(mCallingPkgName).getDeviceId())
                    .build();
            NetworkAccessUtil.kmsAddDeviceDone(getApplicationContext(), doneRequest, new IKmsRpcCallBackListener() {
                @Override
                public void onHttpRpcError(KmsHttpRpcResponse response) {
                    KmsLog.e(TAG, "AddDeviceDone onHttpRpcError");
                    logSensitive("AddDeviceDone_req",doneRequest.getUuid());
                    setReqKmsInstanceResponse(new OsecKeyStore().setAvailable(false).setErrorCode(5101));
                    KmsAddDeviceDonResponse rsps = (KmsAddDeviceDonResponse) response;
                    DcsHelper.logSubmit(getApplicationContext(),3000000+interfaceTag+rsps.getErrorCodeServer());
                }

                @Override
                public void onHttpRpcFinish(KmsHttpRpcResponse response) {
                    KmsAddDeviceDonResponse rsps = (KmsAddDeviceDonResponse) response;
                    KmsLog.d(TAG,"AddDeviceDone_response,onHttpRpcFinish,result: " + rsps.getResAddDeviceDone().getResult());
                    // get lskf config;
                    getLskfConfig(false);
                }
            });
        } catch (KmsArgumentException.InnerParameterException e) {
            KmsLog.ex(e);
            // Both argument exception kinds report 5020; any other exception reports 5003.
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5020));
        } catch (KmsArgumentException.OutterParameterException e) {
            KmsLog.ex(e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5020));
        } catch (Exception e) {
            KmsLog.ex(e);
            setReqKmsInstanceResponse(new OsecKeyStore().setErrorCode(5003));
        }
    }

    /**
     * Maps the binder calling uid to a name; for a shared uid this is the shared user name with
     * ":uid" appended, and outside a binder call it is this app's own name.
     */
    private String getClientPackage() {
        return this.getApplicationContext().getPackageManager().getNameForUid(Binder.getCallingUid());
    }

    /**
     * Clears the flag under the same lock getAppWhiteList uses, whatever the outcome, so the next
     * fetch may start.
     */
    public void onGetWhiteListFinished(boolean success) {
        synchronized (this) {
            mGettingWhiteList = false;
        }
    }

    /**
     * Starts a fetch only when LocalCacheManager reports that one is due.
     */
    private void tryFetchWhiteList() {
        LocalCacheManager cacheManager = LocalCacheManager.getInstance(this);
        boolean needFetch = cacheManager.checkIfNeedFetch();
        KmsLog.d(TAG, "needFetch: " + needFetch);
        if (needFetch) {
            getAppWhiteList();
        }
    }

    /**
     * SHA-256 over the nonce joined with the content; "abc" and "42" hash "abc42", and a null
     * content adds the text "null".
     */
    private static String getMd(String nonce, String content) {
        return EnDecodeUtils.SHA256(nonce + content);
    }

    /**
     * Starts the app-key loop: resets pending ids and rows, forms the first batch, then requests a
     * nonce_s to download it.
     */
    public void handleAppKeyInit(List<String> appIds, List<AppInfo> appInfos) {
        initAppIdCache(appIds, appInfos);
        getNonceSToDownloadAppKeys();
    }

    /**
     * Replaces both pending lists and forms the first batch of up to 10 ids.
     */
    private void initAppIdCache(List<String> appIds, List<AppInfo> appInfos) {
        mAppInfosToUpdate.clear();
        mAppIdsToUpdate.clear();

        mAppInfosToUpdate.addAll(appInfos);
        mAppIdsToUpdate.addAll(appIds);

        configNextAppIdsBatch();
    }

    /**
     * Logs account, device and token only as digests salted with the request uuid, read from
     * mCallingPkgName's cache entry.
     */
    private void logSensitive(String msg, String uuid) {
        KmsLog.w(TAG, msg + ", ssoid:" + getMd(uuid, cacheMap.get(mCallingPkgName).getSsoid()) +
                ", deviceId:" + getMd(uuid, cacheMap.get(mCallingPkgName).getDeviceId()) +
                ", token:" + getMd(uuid, cacheMap.get(mCallingPkgName).getToken()) );
    }

    /**
     * Adds lskf version, a digest of lskf2 and both nonces of a failed CMK download to the account
     * digests.
     */
    private void logDownloadCmk(KmsDownLoadCmkRequest.Builder builder, String uuid) {
        logSensitive("DownloadCMK_request",uuid);
        KmsLog.w(TAG, "DownloadCMK_request,lskfVersion: " + builder.getLskfVersion());
        KmsLog.w(TAG, "DownloadCMK_request,lskf_2 digest: " + getMd(uuid, builder.getLskf2Base64()));
        KmsLog.w(TAG, "DownloadCMK_request,nonce_d: " + builder.getNonceDeviceDownloadCmk());
        KmsLog.w(TAG, "DownloadCMK_request,nonce_s: " + builder.getNonceServerGetLskfConfig());
    }

    /**
     * Adds lskf version, the ECMK3 in Base64 and digests of lskf2 and the claim of a failed CMK
     * upload to the account digests.
     */
    private void logUploadCmk(OmkmsService.ReqUploadCMKClaim claim, String uuid) {
        logSensitive("UploadCMK_req",uuid);
        KmsLog.w(TAG, "UploadCMK_req,lskfVersion: " + claim.getLskfVersion());
        KmsLog.w(TAG, "UploadCMK_req,lskf2 digest:" + getMd(uuid, cacheMap.get(mCallingPkgName).getLskf2Base64()));
        KmsLog.w(TAG, "UploadCMK_req,String base64,ecmk_3: " + Base64.encodeToString(claim.getEcmk3().toByteArray(), Base64.NO_WRAP));
        KmsLog.w(TAG, "UploadCMK_req,claim digest: " + getMd(uuid, Base64.encodeToString(claim.toByteArray(), Base64.NO_WRAP)));
    }

}
