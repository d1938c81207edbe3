/*
 * Static entry points for the KMS server calls, one per request type, so callers choose the
 * operation by method and not by inspecting the request. Every method returns nothing and leaves
 * the outcome to the IKmsRpcCallBackListener passed in. Most methods hand their request straight
 * to KmsHttpUtil.rpcCall. The two certificate-related calls build an error response with status
 * 5040 and report it through onHttpRpcError when the root certificates cannot be loaded, and in
 * that case they make no network call. Nothing here enforces the order of the device-add steps;
 * callers sequence init, certificate request and done themselves.
 */
package com.heytap.osec.kms.utils;

import android.content.Context;

import com.heytap.osec.kms.callback.IKmsRpcCallBackListener;
import com.heytap.osec.kms.service.appkey.KmsDownloadAppKeysRequest;
import com.heytap.osec.kms.service.appkey.KmsHandleAppKeyInitRequest;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeyRequest;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeysRequest;
import com.heytap.osec.kms.service.cmk.GetLskfKdfConfigRequest;
import com.heytap.osec.kms.service.cmk.KmsDownLoadCmkRequest;
import com.heytap.osec.kms.service.cmk.KmsReUploadCmkRequest;
import com.heytap.osec.kms.service.cmk.KmsUploadCmkRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsAddDeviceInitRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsAddDeviceReqCertRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsGetDeviceListInitRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsGetDeviceListRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsGetServerCertChainRequest;
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceReqCertResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsGetServerCertChainResponse;
import com.heytap.osec.kms.utils.certchainverify.KmsX509CertManager;
import com.heytap.osec.kms.utils.httprpc.KmsHttpUtil;

import java.security.cert.X509Certificate;
import java.util.List;

public final class NetworkAccessUtil {

    private static final String TAG = "NetworkAccessUtil";

    private NetworkAccessUtil() {
    }

    /**
     * 上传Appkey（每个应用一个密钥）
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsUploadAppKey(final Context context, KmsUploadAppKeyRequest parameter, final IKmsRpcCallBackListener callBack) {
        // Results arrive only through callBack, so a caller must not read any state right after
        // this returns.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * 上传多个Appkey
     */
    public static void kmsUploadAppKeys(final Context context, KmsUploadAppKeysRequest parameter, final IKmsRpcCallBackListener callBack) {
        // The multi-key upload takes the same path as the single-key upload, and only the request
        // type differs.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * init应用密钥
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsHandleAppKeyInit(final Context context, KmsHandleAppKeyInitRequest parameter, final IKmsRpcCallBackListener callBack) {
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * 下载Appkey（每个应用一个密钥）
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsDownLoadAppKeys(final Context context, KmsDownloadAppKeysRequest parameter, final IKmsRpcCallBackListener callBack) {
        // The download result also comes back through callBack, so any storing of the keys is left
        // to the listener.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * 上传云端密钥
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsUploadCmk(final Context context, KmsUploadCmkRequest parameter, final IKmsRpcCallBackListener callBack) {
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * 重新上传云端密钥
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsReUploadCmk(final Context context, KmsReUploadCmkRequest parameter, final IKmsRpcCallBackListener callBack) {
        // A re-upload goes through the same generic rpcCall as the first upload, and what differs
        // is carried only by the request object.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * 下载云端密钥
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsDownloadCmk(final Context context, KmsDownLoadCmkRequest parameter, final IKmsRpcCallBackListener callBack) {
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * Unlike most calls here, this one and kmsAddDeviceReqCert first load the root certificates
     * from file and pass them to the four-argument rpcCall as anchor certificates.
     */
    public static void kmsGetServerCertChain(final Context context, KmsGetServerCertChainRequest parameter, final IKmsRpcCallBackListener callBack) throws Exception {
        List<X509Certificate> anchorCertList = KmsX509CertManager.loadRootCertsFromFile(context);

        //锚点证书加载失败时直接返回错误
        if (anchorCertList == null) {
            KmsLog.e(TAG, "kmsGetServerCertChain,anchorCertList is: " + null);
            KmsGetServerCertChainResponse getServerCertChainError = new KmsGetServerCertChainResponse();
            // kmsAddDeviceReqCert reports this same status code, so a listener can treat the two
            // anchor failures alike.
            getServerCertChainError.setStatusCode(5040);
            // callBack is used directly here, so it must not be null even on this early-exit path.
            callBack.onHttpRpcError(getServerCertChainError);
            return;
        }
        // The four-argument overload receives the loaded anchors along with the request.
        KmsHttpUtil.rpcCall(context, anchorCertList, parameter, callBack);
    }

    /**
     * 获取Lskf配置信息
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsGetLskfConfigure(final Context context, GetLskfKdfConfigRequest parameter, final IKmsRpcCallBackListener callBack) {
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * OCE发起，KMS_Agent处理。获取自己安全域的网络列表
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsGetDeviceList(final Context context, KmsGetDeviceListRequest parameter, final IKmsRpcCallBackListener callBack) {
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * OCE发起，KMS_Agent处理。获取添加设备后信任链
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsAddDeviceReqCert(final Context context, KmsAddDeviceReqCertRequest parameter, final IKmsRpcCallBackListener callBack) {
        List<X509Certificate> anchorCertList = KmsX509CertManager.loadRootCertsFromFile(context);
        if (anchorCertList == null) {
            KmsLog.e(TAG, "kmsGetServerCertChain,anchorCertList is: " + null);
            // This response type is built through its builder rather than the setter that
            // kmsGetServerCertChain uses, but it carries the same status code.
            KmsAddDeviceReqCertResponse reqCertError = KmsAddDeviceReqCertResponse.newBuilder().setStatusCode(5040).build();
            callBack.onHttpRpcError(reqCertError);
            return;
        }
        KmsHttpUtil.rpcCall(context, anchorCertList, parameter, callBack);
    }

    /**
     * OCE发起，KMS_Agent处理。添加设备结束标识
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsAddDeviceDone(final Context context, KmsHttpRpcRequest parameter, final IKmsRpcCallBackListener callBack) {
        // The parameter is declared as KmsHttpRpcRequest rather than as a dedicated request class.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * OCE发起，KMS_Agent处理。获取用于挑战设备的随机数 nounce
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsAddDeviceInit(final Context context, KmsAddDeviceInitRequest parameter, final IKmsRpcCallBackListener callBack) {
        // The nonce returned for the device challenge comes back only through callBack, and this
        // class keeps no copy of it.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }

    /**
     * OCE发起，KMS_Agent处理。获取自己安全域的网络列表 init
     *
     * @param context
     * @param parameter
     * @param callBack
     */
    public static void kmsGetDeviceListInit(final Context context, KmsGetDeviceListInitRequest parameter, final IKmsRpcCallBackListener callBack) {
        // This is the init step of the device-list query, and like kmsGetDeviceList it is a plain
        // pass-through.
        KmsHttpUtil.rpcCall(context, parameter, callBack);
    }
}
