/*
 * Sends key management RPCs as protobuf messages over HTTP POST and reports each outcome
 * asynchronously to an IKmsRpcCallBackListener. Both rpcCall overloads pick a branch by the
 * request's exact runtime class. Each branch wraps a request-specific protobuf in an
 * OmkmsService.RequestBody carrying the action and request ID, turns it into an OkHttp request
 * with createRequest, and enqueues it on the one shared client. In the callback, a network
 * failure, a non-200 status, a protobuf parse failure or a non-zero server error code is written
 * into a response object and passed to onHttpRpcError; other replies go to onHttpRpcFinish, with
 * some branches adding their own checks or accepting certain non-zero codes. The overload that
 * takes anchor certificates also checks server-supplied certificate chains against those anchors
 * before reporting success, and every reply's round-trip time goes through netCallTimeConsuming.
 */
package com.heytap.osec.kms.utils.httprpc;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.heytap.openid.BuildConfig;
import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.callback.IKmsRpcCallBackListener;
import com.heytap.osec.kms.data.KmsErrorCode;
import com.heytap.osec.kms.exception.CheckCertChainException;
import com.heytap.osec.kms.service.appkey.KmsDownloadAppKeysRequest;
import com.heytap.osec.kms.service.appkey.KmsDownloadAppkeyResponse;
import com.heytap.osec.kms.service.appkey.KmsHandleAppKeyInitRequest;
import com.heytap.osec.kms.service.appkey.KmsHandleAppKeyInitResponse;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeyRequest;
import com.heytap.osec.kms.service.appkey.KmsUploadAppKeyResponse;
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
import com.heytap.osec.kms.service.deviceadd.request.KmsHttpRpcRequest;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceDonResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceInitResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsAddDeviceReqCertResponse;
import com.heytap.osec.kms.service.deviceadd.response.KmsGetServerCertChainResponse;
import com.heytap.osec.kms.service.whitelist.KmsGetAppWhiteListRequest;
import com.heytap.osec.kms.service.whitelist.KmsGetAppWhiteListResponse;
import com.heytap.osec.kms.utils.DcsHelper;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;
import com.heytap.osec.kms.utils.SpUtils;
import com.heytap.osec.kms.utils.certchainverify.KmsX509CertManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import omkmsservice.OmkmsService;

/**
 * Only static members and a private constructor, so no instance is made; every call goes through
 * the static client below.
 */
public final class KmsHttpUtil {

    private static final String TAG = "KmsHttpUtil";
    /**
     * One OkHttpClient serves every request, so all calls share its connection pool and its
     * dispatcher's thread pool; enqueue runs the Callback methods on those dispatcher threads, not
     * on the thread that called rpcCall.
     */
    private static OkHttpClient mHttpClient = new OkHttpClient();
    private static final String KMS_VERSION = "kmsversion";
    /**
     * Prefix for the error log written from each onFailure callback; the IOException text is
     * appended after it.
     */
    private static final String NETWORK_ACCESS_ON_FAILURE_MESSAGE = "abnormal network access, ";

    /**
     * Content type of every POST body; the bytes are a serialized OmkmsService.RequestBody, not
     * text.
     */
    private static final String MEDIA_TYPE = "application/octet-stream";

    /**
     * @param anchorCertList some certificates are treated as trusted objects by the invoker
     * @param httpRpcRequest request object
     * @param callBackListener res listener
     */
    public static void rpcCall(final Context context, final List<X509Certificate> anchorCertList, final KmsHttpRpcRequest httpRpcRequest, final IKmsRpcCallBackListener callBackListener) {
        // The match is on the exact class through getClass().equals, so a subclass of a listed
        // request type matches no branch. A request that matches none is neither sent nor
        // answered, and the listener is never called.
        if (httpRpcRequest.getClass().equals(KmsGetServerCertChainRequest.class)) {
            final KmsGetServerCertChainRequest kmsGetServerCertChainRequest = (KmsGetServerCertChainRequest) httpRpcRequest;

            // Created once per call before enqueue and filled in by whichever callback OkHttp
            // runs. Each error path sets a status code on it; the success path leaves the status
            // as constructed and fills the certificate fields instead.
            final KmsGetServerCertChainResponse kmsGetServerCertChainResponse = new KmsGetServerCertChainResponse();
            // Built with no fields set, so its serialized form is empty and only the envelope's
            // action and request ID identify the call.
            OmkmsService.ReqGetCertChain reqGetCertChainPb = OmkmsService.ReqGetCertChain.newBuilder().build();
            byte[] reqGetCertChainBytes = reqGetCertChainPb.toByteArray();
            // Envelope used by every branch: action names the server operation, specific holds the
            // serialized inner request, and requestID carries the request object's UUID.
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsGetServerCertChainRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqGetCertChainBytes, 0, reqGetCertChainBytes.length))
                    .setRequestID(kmsGetServerCertChainRequest.getUuid()).build();

            // URL and version header come from createRequest; a malformed URL makes OkHttp throw
            // from here, synchronously to the caller of rpcCall, before any callback exists.
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            // Start time for netCallTimeConsuming, taken before enqueue, so the figure includes
            // any wait in the dispatcher queue as well as the network round trip.
            final long lastTime = System.currentTimeMillis();
            // enqueue returns at once; rpcCall itself reports nothing, and every result arrives
            // later through the listener on an OkHttp thread.
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        // OkHttp calls onFailure when no HTTP reply arrives, for example on a
                        // connection error, timeout or cancellation; a reply with an error status
                        // goes to onResponse instead.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            KmsLog.e(TAG, "GetServiceCertChain_response," + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // The label is joined to the exception message with no separator,
                            // unlike the other branches, and a null message is appended as the
                            // text null.
                            DcsHelper.logSubmit(context, "GetServiceCertChain" + e.getMessage());
                            // Network failures here are reported as 1028 with a fixed message; the
                            // CMK, app key and white list branches further down use 1017 for the
                            // same case, so the code a listener sees for a lost connection depends
                            // on the request type.
                            kmsGetServerCertChainResponse.setStatusCode(1028);
                            kmsGetServerCertChainResponse.setErrorMessage("Network anomaly ");
                            callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Timing is recorded first, before the body is read, so it runs until
                            // the reply headers arrived and leaves out the body download.
                            KmsHttpUtil.netCallTimeConsuming(context, "GetServiceCertChain",lastTime);
                            // The body is read in full before the status check so that a non-200
                            // reply can still be dumped as hex; bytes() also closes the body.
                            byte[] bytes = response.body().bytes();
                            int code = response.code();
                            KmsLog.d(TAG, "GetServiceCertChain_response," + " net response code:" + code);
                            // Only HTTP 200 is decoded; any other status, other 2xx codes
                            // included, becomes the status code of the error response in the else
                            // branch.
                            if (code == 200) {
                                OmkmsService.ResponceBody responceBody;
                                OmkmsService.ResGetCertChain resGetCertChainPb;
                                try {
                                    // A 200 body that is not a valid ResponceBody throws
                                    // InvalidProtocolBufferException and ends as 1027 in the catch
                                    // clauses.
                                    responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                    KmsLog.d(TAG, "GetServiceCertChain_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                                    // A non-zero server error code is passed through unchanged as
                                    // the status code, with no certificates set, and returns
                                    // before the specific payload is parsed.
                                    if (responceBody.getErrCode() != 0) {
                                        kmsGetServerCertChainResponse.setStatusCode(responceBody.getErrCode());
                                        callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                                        return;
                                    }
                                    // The inner reply is parsed only after the server reported
                                    // success; an empty specific field parses as a default
                                    // ResGetCertChain whose strings and chain list are empty.
                                    resGetCertChainPb = OmkmsService.ResGetCertChain.parseFrom(responceBody.getSpecific());

                                    KmsLog.d(TAG, "GetServiceCertChain_response,cert_c_e:" + resGetCertChainPb.getCertCE());
                                    KmsLog.d(TAG, "GetServiceCertChain_response,cert_c_i:" + resGetCertChainPb.getCertCI());

                                    // Holds the intermediate certificates in server order; each
                                    // leaf being checked is inserted at index 0 and taken out
                                    // again, so between checks the list holds intermediates only.
                                    List<X509Certificate> certificateChain = new ArrayList<>();
                                    String certCi = resGetCertChainPb.getCertCI();
                                    String certCe = resGetCertChainPb.getCertCE();
                                    // The string forms of both certificates are put on the
                                    // response before verification, so if a check later throws,
                                    // the error response still carries them.
                                    kmsGetServerCertChainResponse.setEccCertCeString(certCe);
                                    kmsGetServerCertChainResponse.setEccCertCiString(certCi);

                                    List<String> certChain = resGetCertChainPb.getCertChainList();

                                    // Aliases come from position alone, interCertAlias[0],
                                    // interCertAlias[1] and so on, one per chain entry, and do not
                                    // depend on certificate content.
                                    int interCertAliasIndex = 0;
                                    List<String> interCertAliasList = new ArrayList<>();

                                    for (String intrAiRes : certChain) {
                                        interCertAliasList.add("interCertAlias[" + interCertAliasIndex + "]");
                                        // Each entry is parsed as it is listed; a string that does
                                        // not parse throws, skips the alias save below, and is
                                        // mapped to a status code by one of the catch clauses.
                                        certificateChain.add(KmsX509CertManager.getX509Certificate(intrAiRes));
                                        KmsLog.d(TAG, "GetServiceCertChain_response,cert_chain[" + interCertAliasIndex + "] :" + intrAiRes);
                                        interCertAliasIndex++;
                                    }
                                    // The alias list is saved once all entries parsed but before
                                    // either leaf is verified, so a failed verification still
                                    // leaves the new aliases stored; with two chain entries the
                                    // saved list is [interCertAlias[0], interCertAlias[1]].
                                    SpUtils.saveInterCertAlias(context, interCertAliasList);
                                    // First check puts the CI certificate on top of the
                                    // intermediates: with a server chain [I0, I1] the list checked
                                    // is [CI, I0, I1]. Its return value is not kept; only whether
                                    // it throws matters.
                                    certificateChain.add(0, KmsX509CertManager.getX509Certificate(certCi));
                                    KmsLog.d(TAG, "GetServiceCertChain_response,check cert_ci.");
                                    KmsX509CertManager.checkCertChainTrusted(anchorCertList, certificateChain);
                                    // remove(Object) finds the certificate by equals, and
                                    // java.security.cert.Certificate equality compares encoded
                                    // bytes, so a freshly parsed copy of the same string removes
                                    // the instance inserted above.
                                    certificateChain.remove(KmsX509CertManager.getX509Certificate(certCi));
                                    // Second check uses the CE certificate over the same
                                    // intermediates, [CE, I0, I1] in the example above, and its
                                    // returned chain is the one kept on the response.
                                    certificateChain.add(0, KmsX509CertManager.getX509Certificate(certCe));
                                    KmsLog.d(TAG, "GetServiceCertChain_response,check cert_ce.");
                                    List<X509Certificate> verifyResultCertChain = KmsX509CertManager.checkCertChainTrusted(anchorCertList, certificateChain);
                                    certificateChain.remove(KmsX509CertManager.getX509Certificate(certCe));
                                    // Success fills the verified chain and parsed copies of both
                                    // certificates; the status code is not set on this path, so it
                                    // keeps whatever the response object was constructed with.
                                    kmsGetServerCertChainResponse.setEccCertChain(verifyResultCertChain);
                                    kmsGetServerCertChainResponse.setEccCertCe(KmsX509CertManager.getX509Certificate(certCe));
                                    kmsGetServerCertChainResponse.setEccCertCi(KmsX509CertManager.getX509Certificate(certCi));

                                    // Reached only when both chains verified. Java takes the first
                                    // matching catch, so a verification failure gets 1013, a
                                    // CertificateException 1002, a protobuf failure 1027, and any
                                    // other exception, runtime ones included, 1020 instead of
                                    // escaping the callback.
                                    callBackListener.onHttpRpcFinish(kmsGetServerCertChainResponse);
                                }catch (InvalidProtocolBufferException protoBufException) {
                                    KmsLog.ex(protoBufException);
                                    kmsGetServerCertChainResponse.setStatusCode(1027);
                                    callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                                } catch (CheckCertChainException.CertChainVerifyException certChainVerifyException) {
                                    KmsLog.ex(certChainVerifyException);
                                    kmsGetServerCertChainResponse.setStatusCode(1013);
                                    callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                                } catch (CertificateException certException) {
                                    KmsLog.ex(certException);
                                    kmsGetServerCertChainResponse.setStatusCode(1002);
                                    callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                                } catch (Exception exception) {
                                    KmsLog.ex(exception);
                                    kmsGetServerCertChainResponse.setStatusCode(1020);
                                    callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                                }

                            } else {
                                KmsLog.e("response body hex: " + KmsUtils.byte2HexString(bytes));
                                // The HTTP status itself becomes the status code; a 502 reply
                                // reaches the listener with status 502 and no certificates.
                                kmsGetServerCertChainResponse.setStatusCode(code);
                                callBackListener.onHttpRpcError(kmsGetServerCertChainResponse);
                            }
                        }
                    }
            );

        } else if (httpRpcRequest.getClass().equals(KmsAddDeviceReqCertRequest.class)) {
            // This branch needs anchorCertList because the server's reply carries certificates
            // that are checked before success is reported.
            final KmsAddDeviceReqCertRequest addDeviceReqCertRequest = (KmsAddDeviceReqCertRequest) httpRpcRequest;
            // The inner request carries the encrypted claim as eclaim and the getMacDevice bytes
            // as macD.
            OmkmsService.ReqAddDeviceReqCert.Builder builder = OmkmsService.ReqAddDeviceReqCert.newBuilder();
            byte[] claimEncrypted = addDeviceReqCertRequest.getClaimEncrypted();
            // ByteString.copyFrom copies the array, so the request object's arrays can change
            // afterwards without touching the message; a null array throws here, before anything
            // is sent.
            builder.setEclaim(ByteString.copyFrom(claimEncrypted, 0, claimEncrypted.length));
            byte[] macDevice = addDeviceReqCertRequest.getMacDevice();
            builder.setMacD(ByteString.copyFrom(macDevice, 0, macDevice.length));
            OmkmsService.ReqAddDeviceReqCert addDeviceReqCertPb = builder.build();
            byte[] addDeviceReqCertBytes = addDeviceReqCertPb.toByteArray();
            // Unlike AddDeviceInit in the other overload, the action string here comes from the
            // request object.
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(addDeviceReqCertRequest.getAction())
                    .setSpecific(ByteString.copyFrom(addDeviceReqCertBytes, 0, addDeviceReqCertBytes.length))
                    .setRequestID(addDeviceReqCertRequest.getUuid())
                    .build();

            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A fresh response per failure carries two codes: 1028 as its status
                            // code and 1017 with a fixed message on its AidlResponse, so a
                            // listener reading either field sees a failure.
                            KmsAddDeviceReqCertResponse.Builder builder = KmsAddDeviceReqCertResponse.newBuilder();
                            DcsHelper.logSubmit(context, "AddDeviceReqCert," + e.getMessage());
                            KmsLog.e(TAG, "AddDeviceReqCert_response" + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            builder.setStatusCode(1028);
                            KmsAddDeviceReqCertResponse kmsAddDeviceReqCertResponse = builder.setAidlResponse(new AidlResponse()).build();
                            kmsAddDeviceReqCertResponse.getAidlResponse()
                                    .setErrorCode(1017)
                                    .setErroMessage("Can not connect to kms Server");
                            callBackListener.onHttpRpcError(kmsAddDeviceReqCertResponse);
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "AddDeviceReqCert",lastTime);
                            // One builder collects the server fields for this callback; later
                            // error paths build from it again, so a response built after a failure
                            // still carries whatever was set before it, such as the parsed claim.
                            KmsAddDeviceReqCertResponse.Builder builderRes = KmsAddDeviceReqCertResponse.newBuilder();
                            byte[] bytes = response.body().bytes();
                            int code = response.code();
                            if (code == 200) {
                                KmsAddDeviceReqCertResponse reqCertResponse;
                                try {
                                    OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                    KmsLog.d(TAG, "AddDeviceReqCert_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                                    // The server code is recorded before the payload parses; if
                                    // the payload fails to parse, the catch overwrites it with
                                    // 1027, so a server error with an unreadable payload is
                                    // reported as 1027, not as the server's code.
                                    builderRes.setStatusCode(responceBody.getErrCode());
                                    // The specific bytes are parsed here, again for the full
                                    // message and once more in the claim check below; each parse
                                    // of the same bytes yields an equal message.
                                    builderRes.setResAddDeviceReqCertClaim(
                                                    OmkmsService.ResAddDeviceReqCert.parseFrom(responceBody.getSpecific())
                                                            .getClaim()
                                    );
                                    builderRes.setResAddDeviceReqCert(
                                            OmkmsService.ResAddDeviceReqCert.parseFrom(responceBody.getSpecific()));
                                    reqCertResponse = builderRes.build();

                                    // The server code is checked after the payload is attached, so
                                    // an error response still carries whatever claim the server
                                    // sent.
                                    if (responceBody.getErrCode() != 0) {
                                        callBackListener.onHttpRpcError(reqCertResponse);
                                        return;
                                    }

                                    // A missing claim is reported as 1019 with an AIDL message;
                                    // the builder already holds the server fields, so only the
                                    // status changes.
                                    if (OmkmsService.ResAddDeviceReqCert.parseFrom(responceBody.getSpecific()).getClaim() == null) {
                                        KmsLog.e(TAG, "AddDeviceReqCert_response, claim from server is null");
                                        builderRes.setStatusCode(1019);
                                        KmsAddDeviceReqCertResponse kmsAddDeviceReqCertResponse = builderRes.build();
                                        kmsAddDeviceReqCertResponse.getAidlResponse().
                                                setErroMessage("Inner error,server not give a null object");
                                        callBackListener.onHttpRpcError(kmsAddDeviceReqCertResponse);
                                        return;
                                    }
                                } catch (InvalidProtocolBufferException protoBufException) {
                                    KmsLog.ex(protoBufException); //Protobuf parse failed
                                    // Built from the shared builder, so any server code set before
                                    // the failure is replaced by 1027 while fields set earlier
                                    // remain.
                                    builderRes.setStatusCode(1027);
                                    KmsAddDeviceReqCertResponse kmsAddDeviceReqCertResponse = builderRes.build();
                                    callBackListener.onHttpRpcError(kmsAddDeviceReqCertResponse);
                                    return;
                                }

                                try {
                                    // Both the device certificates and the server's own
                                    // certificates are checked against the same intermediate chain
                                    // taken from the claim, one leaf at a time.
                                    List<X509Certificate> certs = new ArrayList<>();
                                    String certAi = reqCertResponse.getResAddDeviceReqCertClaim().getCertAI();
                                    String certAe = reqCertResponse.getResAddDeviceReqCertClaim().getCertAE();
                                    String certDAi = reqCertResponse.getResAddDeviceReqCertClaim().getCertDAI();
                                    String certDAe = reqCertResponse.getResAddDeviceReqCertClaim().getCertDAE();
                                    KmsLog.d(TAG, "AddDeviceReqCert_response ,cert_d_a_i: " + certDAi);
                                    KmsLog.d(TAG, "AddDeviceReqCert_response ,cert_d_a_e: " + certDAe);
                                    KmsLog.d(TAG, "AddDeviceReqCert_response ,cert_a_i: " + certAi);
                                    KmsLog.d(TAG, "AddDeviceReqCert_response ,cert_a_e: " + certAe);

                                    int i = 0;
                                    // The claim's chain list is parsed in order and logged with
                                    // its index; a certificate string that does not parse throws
                                    // into the catch below.
                                    for (String intrAi : reqCertResponse.getResAddDeviceReqCertClaim().getCertChainList()) {
                                        KmsLog.d(TAG, "AddDeviceReqCert_response,cert_chain[" + i + "] :" + intrAi);
                                        i++;
                                        certs.add(KmsX509CertManager.getX509Certificate(intrAi));
                                    }
                                    // Four checks, each with one leaf prepended and then removed:
                                    // with a claim chain [I0] the lists checked are [DAe, I0],
                                    // [Ai, I0], [Ae, I0] and [DAi, I0], in that order, and the
                                    // first that throws stops the rest.
                                    certs.add(0, KmsX509CertManager.getX509Certificate(certDAe));
                                    KmsX509CertManager.checkCertChainTrusted(anchorCertList, certs);
                                    // Removal relies on Certificate.equals comparing encodings, so
                                    // reparsing the same string finds the inserted leaf and leaves
                                    // only the intermediates for the next check.
                                    certs.remove(KmsX509CertManager.getX509Certificate(certDAe));
                                    certs.add(0, KmsX509CertManager.getX509Certificate(certAi));
                                    KmsX509CertManager.checkCertChainTrusted(anchorCertList, certs);
                                    certs.remove(KmsX509CertManager.getX509Certificate(certAi));
                                    certs.add(0, KmsX509CertManager.getX509Certificate(certAe));
                                    KmsX509CertManager.checkCertChainTrusted(anchorCertList, certs);
                                    certs.remove(KmsX509CertManager.getX509Certificate(certAe));
                                    certs.add(0, KmsX509CertManager.getX509Certificate(certDAi));
                                    KmsX509CertManager.checkCertChainTrusted(anchorCertList, certs);
                                    certs.remove(KmsX509CertManager.getX509Certificate(certDAi));
                                    KmsLog.d(TAG, "AddDeviceReqCert_response,cert chain verify successful.");
                                    // Success delivers reqCertResponse as built from the server
                                    // reply, with the server's zero error code as its status; the
                                    // chains returned by the checks are not stored on it.
                                    callBackListener.onHttpRpcFinish(reqCertResponse);
                                    return;
                                } catch (Exception e) {
                                    KmsLog.ex(e);
                                }
                                // Reached only when a certificate step threw. No separate status
                                // code is set here, so the listener gets reqCertResponse as built from
                                // the server reply, with the server's error code, which is zero on
                                // this path.
                                callBackListener.onHttpRpcError(reqCertResponse);
                            } else {
                                // Non-200 bodies are logged at debug level in this branch, while
                                // the other branches log them at error level.
                                KmsLog.d(TAG, "AddDeviceReqCert_response,response body hex: " + KmsUtils.byte2HexString(bytes));
                                // A non-200 reply is reported with the HTTP status as the status
                                // code and no server fields.
                                KmsAddDeviceReqCertResponse kmsAddDeviceReqCertResponse = builderRes.setStatusCode(code).build();
                                callBackListener.onHttpRpcError(kmsAddDeviceReqCertResponse);
                            }
                        }

                    });
        }
    }

    /**
     *
     * @param context Context
     * @param httpRpcRequest request object carrying service data
     * @param callBackListener response listener
     */
    public static void rpcCall(final Context context, final KmsHttpRpcRequest httpRpcRequest, final IKmsRpcCallBackListener callBackListener) {
        // Same exact-class dispatch as the other overload, for requests that need no anchor
        // certificates; a request class handled only by the other overload matches nothing here
        // and gets no callback.
        if (httpRpcRequest.getClass().equals(KmsAddDeviceInitRequest.class)) {
            final KmsAddDeviceInitRequest addDeviceInitRequest = (KmsAddDeviceInitRequest)httpRpcRequest;
            // One response object per call, set field by field and shared by both callbacks,
            // instead of the builder used by most other branches.
            final KmsAddDeviceInitResponse kmsAddDeviceInitResponse = new KmsAddDeviceInitResponse();
            OmkmsService.ReqAddDeviceInit.Builder builder = OmkmsService.ReqAddDeviceInit.newBuilder();
            byte[] claimEncrypted = addDeviceInitRequest.getClaimEncrypted();
            // Only the encrypted claim is sent; a null claim array throws here, before the call is
            // made.
            builder.setEclaim(ByteString.copyFrom(claimEncrypted, 0, claimEncrypted.length));
            OmkmsService.ReqAddDeviceInit reqAddDeviceInit = builder.build();
            byte[] reqAddDeviceInitBytes = reqAddDeviceInit.toByteArray();

            // The action is the literal AddDeviceInit rather than the request's getAction().
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction("AddDeviceInit")
                    .setSpecific(ByteString.copyFrom(reqAddDeviceInitBytes, 0, reqAddDeviceInitBytes.length))
                    .setRequestID(addDeviceInitRequest.getUuid())
                    .build();

            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "AddDeviceInit," + e.getMessage());
                            KmsLog.e(TAG, "AddDeviceInit_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure uses 1028 and a fixed message, as the two
                            // certificate branches do.
                            kmsAddDeviceInitResponse.setStatusCode(1028);
                            kmsAddDeviceInitResponse.setErrorMessage("Network anomaly ");
                            callBackListener.onHttpRpcError(kmsAddDeviceInitResponse);
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "AddDeviceInit",lastTime);
                            byte[] bytes = response.body().bytes();
                            int code = response.code();
                            // Paths that do not return inside the try fall through to the single
                            // onHttpRpcError call at the end of onResponse: a parse failure with
                            // 1027 and a non-200 status with the HTTP code.
                            if (code == 200) {
                                try {
                                    OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                    if (responceBody.getErrCode() != 0) {
                                        KmsLog.e(TAG, "AddDeviceInit_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                                    }
                                    KmsLog.d(TAG, "AddDeviceInit_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());

                                    // For a non-zero server code the status is set and the server
                                    // request ID copied before the error call, so the error
                                    // response also carries the server's request ID.
                                    if (responceBody.getErrCode() != 0) {
                                        kmsAddDeviceInitResponse.setStatusCode(responceBody.getErrCode());
                                    }

                                    // The server request ID is copied whether the server reported
                                    // an error or not.
                                    if (responceBody.getRequestId() != null) {
                                        kmsAddDeviceInitResponse.setServerRequestId(responceBody.getRequestId());
                                    }

                                    if (responceBody.getErrCode() != 0) {
                                        callBackListener.onHttpRpcError(kmsAddDeviceInitResponse);
                                        return;
                                    }

                                    // An empty specific parses as a default ResAddDeviceInit,
                                    // whose empty nonce then takes the status 3 path below rather
                                    // than the parse failure path.
                                    OmkmsService.ResAddDeviceInit addDeviceInitRes = OmkmsService.ResAddDeviceInit.parseFrom(responceBody.getSpecific());

                                    // A missing or empty server nonce is an error with status 3
                                    // even though the server code was zero; the response keeps the
                                    // server request ID set above.
                                    if(addDeviceInitRes.getNonceS() == null || addDeviceInitRes.getNonceS().isEmpty()) {
                                        kmsAddDeviceInitResponse.setStatusCode(3);
                                        callBackListener.onHttpRpcError(kmsAddDeviceInitResponse);
                                    }else {
                                        // Success sets the nonce, an explicit status of 0 and the
                                        // full parsed reply.
                                        kmsAddDeviceInitResponse.setNonceServer(addDeviceInitRes.getNonceS());
                                        kmsAddDeviceInitResponse.setStatusCode(0);
                                        kmsAddDeviceInitResponse.setResAddDeviceInit(addDeviceInitRes);
                                        callBackListener.onHttpRpcFinish(kmsAddDeviceInitResponse);
                                    }
                                    // Both outcomes of the nonce check have already called the
                                    // listener, so returning here keeps the shared error call
                                    // below from running a second time.
                                    return;
                                } catch (InvalidProtocolBufferException protoBufException) {
                                    KmsLog.ex(protoBufException);
                                    // Only the status changes; if the envelope parsed before the
                                    // failure, the server request ID set above stays on the
                                    // response.
                                    kmsAddDeviceInitResponse.setStatusCode(1027);
                                }
                            }else {
                                KmsLog.e(TAG, "AddDeviceInit_response,response body hex: " + KmsUtils.byte2HexString(bytes));
                                kmsAddDeviceInitResponse.setStatusCode(code);
                            }
                            // Shared error exit for the parse failure and non-200 paths, each of
                            // which set its status code above.
                            callBackListener.onHttpRpcError(kmsAddDeviceInitResponse);
                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsAddDeviceDoneRequest.class)) {

            final KmsAddDeviceDoneRequest addDeviceDoneRequest = (KmsAddDeviceDoneRequest) httpRpcRequest;

            // The inner message arrives ready-built on the request and is serialized as it is,
            // with no checks here.
            byte[] reqAddDeviceDoneBytes = addDeviceDoneRequest.getReqAddDeviceDone().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(addDeviceDoneRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqAddDeviceDoneBytes, 0, reqAddDeviceDoneBytes.length))
                    .setRequestID(addDeviceDoneRequest.getUuid())
                    .build();

            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DcsHelper.logSubmit(context, "AddDeviceDone," + e.getMessage());
                    // Network failure is reported through setErrorCodeServer with 1028.
                    KmsAddDeviceDonResponse userDoneFinishResponse = KmsAddDeviceDonResponse.newBuilder().setErrorCodeServer(1028).build();
                    KmsLog.e(TAG, "AddDeviceDone_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                    callBackListener.onHttpRpcError(userDoneFinishResponse);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    KmsHttpUtil.netCallTimeConsuming(context, "AddDeviceDone",lastTime);
                    byte[] bytes = response.body().bytes();
                    // The builder is shared by every path in this callback, so the null-payload
                    // path below rebuilds from it with only the error code replaced.
                    KmsAddDeviceDonResponse.Builder builder = KmsAddDeviceDonResponse.newBuilder();
                    int code = response.code();
                    if (code == 200) {
                        // A malformed 200 reply is caught here and reported with 1027, as the
                        // branches above do.
                        try {
                            OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                            if (responceBody.getErrCode() != 0) {
                                KmsLog.e(TAG, "AddDeviceDone_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                            }
                            KmsLog.d(TAG, "AddDeviceDone_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                            // The server code is stored before the payload is parsed; an
                            // unparseable payload then reports 1027 in its place.
                            builder.setErrorCodeServer(responceBody.getErrCode());
                            builder.setResAddDeviceDone(OmkmsService.ResAddDeviceDone.parseFrom(responceBody.getSpecific()));
                            KmsAddDeviceDonResponse doneResponse = builder.build();
                            // Non-zero server codes go to the error callback with the parsed
                            // payload attached.
                            if (responceBody.getErrCode() != 0) {
                                callBackListener.onHttpRpcError(doneResponse);
                            } else {
                                // With a zero server code the parsed payload is required; if it is
                                // absent the call is turned into an error with code 1019 and an
                                // AIDL message instead of finishing.
                                if (doneResponse.getResAddDeviceDone() != null){
                                    callBackListener.onHttpRpcFinish(doneResponse);
                                }else {
                                    KmsLog.e(TAG, "AddDeviceDone_response,ResAddDeviceDone is null");
                                    builder.setErrorCodeServer(1019);
                                    KmsAddDeviceDonResponse userDoneFinishResponse = builder.build();
                                    userDoneFinishResponse.getAidlResponse().setErroMessage("Inner error,server give a null object");
                                    callBackListener.onHttpRpcError(userDoneFinishResponse);
                                }
                            }
                        } catch (InvalidProtocolBufferException protoBufException) {
                            KmsLog.ex(protoBufException);
                            // Built from the shared builder, so only the error code changes to
                            // 1027; the payload was never attached because its parse is what threw
                            // or came after the throw.
                            callBackListener.onHttpRpcError(builder.setErrorCodeServer(1027).build());
                        }
                    }else {
                        // Non-200 replies are logged as hex and reported with the HTTP status as
                        // the server error code.
                        KmsLog.e(TAG, "AddDeviceDone_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                        KmsAddDeviceDonResponse doneFinishResponse = builder.setErrorCodeServer(code).build();
                        callBackListener.onHttpRpcError(doneFinishResponse);
                    }
                }
            });
        } else if (httpRpcRequest.getClass().equals(GetLskfKdfConfigRequest.class)) {

            final GetLskfKdfConfigRequest getLSKFKDFConfigRequest = (GetLskfKdfConfigRequest)httpRpcRequest;

            // The request carries a ready-built ReqGetLSKFKDFConfig that is sent unchanged.
            byte[] reqGetLskfKdfConfigBytes = getLSKFKDFConfigRequest.getReqGetLSKFKDFConfig().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(getLSKFKDFConfigRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqGetLskfKdfConfigBytes, 0, reqGetLskfKdfConfigBytes.length))
                    .setRequestID(getLSKFKDFConfigRequest.getUuid())
                    .build();

            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    DcsHelper.logSubmit(context, "GetLSKFKDFConfig," + e.getMessage());
                    KmsLog.e(TAG, "GetLSKFKDFConfig_Response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                    // Network failure is reported as status 1028 on a fresh response.
                    GetLskfKdfConfigResponse kmsGetLskfKdfConfigResponse = GetLskfKdfConfigResponse.newBuilder().setStatusCode(1028).build();
                    callBackListener.onHttpRpcError(kmsGetLskfKdfConfigResponse);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    KmsHttpUtil.netCallTimeConsuming(context, "GetLSKFKDFConfig",lastTime);
                    byte[] bytes = response.body().bytes();
                    GetLskfKdfConfigResponse.Builder builder = GetLskfKdfConfigResponse.newBuilder();
                    int code = response.code();
                    if (code == 200) {
                        try {
                            OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                            if (responceBody.getErrCode() != 0) {
                                KmsLog.e(TAG, "GetLSKFKDFConfig_Response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                            }
                            KmsLog.d(TAG, "GetLSKFKDFConfig_Response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                            // The status is the server error code, and the parsed config is
                            // attached whether or not that code is zero.
                            builder.setStatusCode(responceBody.getErrCode());
                            builder.setResGetLSKFKDFConfig(OmkmsService.ResGetLSKFKDFConfig.parseFrom(responceBody.getSpecific()));
                            GetLskfKdfConfigResponse lskfConfigResponse = builder.build();
                            // Zero finishes, anything else errors, with no further check of the
                            // config's content.
                            if (responceBody.getErrCode() != 0) {
                                callBackListener.onHttpRpcError(lskfConfigResponse);
                            } else {
                                callBackListener.onHttpRpcFinish(lskfConfigResponse);
                            }
                        } catch (InvalidProtocolBufferException protoBufException) {
                            KmsLog.ex(protoBufException);
                            GetLskfKdfConfigResponse configResponse = builder.setStatusCode(1027).build();
                            callBackListener.onHttpRpcError(configResponse);
                        }
                    } else {
                        // A non-200 reply here logs only the status code, not the body, though the
                        // body was still read in full above.
                        KmsLog.e(TAG, "GetLSKFKDFConfig_Response,network access response code: " + code);
                        GetLskfKdfConfigResponse configResponse = builder.setStatusCode(code).build();
                        callBackListener.onHttpRpcError(configResponse);
                    }
                }
            });
        } else if (httpRpcRequest.getClass().equals(KmsUploadCmkRequest.class)) {
            final KmsUploadCmkRequest kmsUploadCmkRequest = (KmsUploadCmkRequest) httpRpcRequest;
            // Serializes the ready-built ReqUploadCMK taken from the request.
            byte[] reqUploadCmkBytes = kmsUploadCmkRequest.getReqUploadCMK().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsUploadCmkRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqUploadCmkBytes, 0, reqUploadCmkBytes.length))
                    .setRequestID(kmsUploadCmkRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "UploadCMK," + e.getMessage());
                            KmsLog.e(TAG, "UploadCMK_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // From this branch on, a network failure is reported as 1017 in the
                            // response's error code field, not as 1028.
                            KmsUploadCmkResponse uploadCmkResponse = KmsUploadCmkResponse.newBuilder().setServerErrorCode(1017).build();
                            callBackListener.onHttpRpcError(uploadCmkResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "UploadCMK",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsUploadCmkResponse.Builder builder = KmsUploadCmkResponse.newBuilder();
                            // A non-200 reply is reported with its HTTP status, and a reply that
                            // does not parse with 1027. The same holds for the DownloadCMK,
                            // HandleAppKeyInit, UploadAppKey, UploadAppKeys, DownloadAppKeys and
                            // GetAppWhiteList branches below.
                            int code = response.code();
                            // The non-200 case returns early, so the rest of the callback handles
                            // only 200 replies.
                            if (code != 200) {
                                KmsLog.e(TAG, "UploadCMK_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setServerErrorCode(code).build());
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "UploadCMK_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "UploadCMK_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                // The server code is stored first; if the payload then fails to
                                // parse, the catch replaces it with 1027.
                                builder.setServerErrorCode(responceBody.getErrCode());
                                builder.setResUploadCMK(OmkmsService.ResUploadCMK.parseFrom(responceBody.getSpecific()));
                                KmsUploadCmkResponse uploadCmkResponse = builder.build();
                                // Only a zero server code finishes; the payload is attached in
                                // both cases.
                                if (responceBody.getErrCode() == 0) {
                                    callBackListener.onHttpRpcFinish(uploadCmkResponse);
                                } else {
                                    callBackListener.onHttpRpcError(uploadCmkResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setServerErrorCode(1027).build());
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsReUploadCmkRequest.class)) {
            final KmsReUploadCmkRequest kmsReUploadCmkRequest = (KmsReUploadCmkRequest) httpRpcRequest;
            // The re-upload request carries its own ready-built ReqReUploadCMK.
            byte[] reqReUploadCmkBytes = kmsReUploadCmkRequest.getReqReUploadCMK().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsReUploadCmkRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqReUploadCmkBytes, 0, reqReUploadCmkBytes.length))
                    .setRequestID(kmsReUploadCmkRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "REUploadCMK," + e.getMessage());
                            KmsLog.e(TAG, "REUploadCMK_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017 in the response status code; result and
                            // error message are left unset on this path.
                            KmsReUploadCmkResponse uploadCmkResponse = KmsReUploadCmkResponse.newBuilder().setResponseStatusCode(1017).build();
                            callBackListener.onHttpRpcError(uploadCmkResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "REUploadCMK",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsReUploadCmkResponse.Builder builder = KmsReUploadCmkResponse.newBuilder();
                            int code = response.code();
                            if (code == 200) {
                                try {
                                    OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                    if (responceBody.getErrCode() != 0) {
                                        KmsLog.e(TAG, "REUploadCMK_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                                    }
                                    KmsLog.d(TAG, "REUploadCMK_response," + " net response:" + code + ", server response:" + responceBody.getErrCode());
                                    // The status is the server code; result and error message stay
                                    // unset on the parsed paths, while the failure paths below set
                                    // result to fail.
                                    builder.setResponseStatusCode(responceBody.getErrCode());
                                    builder.setResReUploadCMK(OmkmsService.ResReUploadCMK.parseFrom(responceBody.getSpecific()));
                                    KmsReUploadCmkResponse uploadCmkResponse = builder.build();
                                    if (responceBody.getErrCode() == 0) {
                                        callBackListener.onHttpRpcFinish(uploadCmkResponse);
                                    } else {
                                        callBackListener.onHttpRpcError(uploadCmkResponse);
                                    }
                                    // Returning here skips the parse failure response that follows
                                    // the try.
                                    return;
                                } catch (InvalidProtocolBufferException e) {
                                    KmsLog.ex(e);
                                }
                                // Reached only after a parse failure: the response gets result
                                // fail, status 1027 and a fixed message, built on the same
                                // builder, so a server code stored before the failure is
                                // overwritten.
                                KmsReUploadCmkResponse reUploadCmkResponse = builder
                                        .setResult("fail")
                                        .setResponseStatusCode(1027)
                                        .setErrorMassage("Inner Error Code,OsecKeyStore cannot use")
                                        .build();
                                callBackListener.onHttpRpcError(reUploadCmkResponse);
                            } else {
                                KmsLog.e(TAG, "REUploadCMK_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                // Non-200 replies get the HTTP status and result fail, but no
                                // error message.
                                KmsReUploadCmkResponse reUploadCmkResponse = builder.setResponseStatusCode(code).setResult("fail").build();
                                callBackListener.onHttpRpcError(reUploadCmkResponse);
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsDownLoadCmkRequest.class)) {
            final KmsDownLoadCmkRequest kmsDownLoadCmkRequest = (KmsDownLoadCmkRequest) httpRpcRequest;
            // Serializes the ready-built ReqDownloadCMK taken from the request.
            byte[] reqDownloadCmkBytes = kmsDownLoadCmkRequest.getReqDownloadCMK().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsDownLoadCmkRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqDownloadCmkBytes, 0, reqDownloadCmkBytes.length))
                    .setRequestID(kmsDownLoadCmkRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "DownloadCMK," + e.getMessage());
                            KmsLog.e(TAG, "DownloadCMK_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017 in the server error code.
                            KmsDownLoadCmkResponse kmsDownLoadCmkResponse = KmsDownLoadCmkResponse.newBuilder().setErrorCodeServer(1017).build();
                            callBackListener.onHttpRpcError(kmsDownLoadCmkResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "DownloadCMK",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsDownLoadCmkResponse.Builder builder = KmsDownLoadCmkResponse.newBuilder();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "DownloadCMK_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(code).build());
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "DownloadCMK_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "DownloadCMK_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                // The server code is stored, then the payload parsed and attached;
                                // a parse failure replaces the code with 1027.
                                builder.setErrorCodeServer(responceBody.getErrCode());
                                builder.setResDownloadCMK(OmkmsService.ResDownloadCMK.parseFrom(responceBody.getSpecific()));
                                KmsDownLoadCmkResponse kmsDownLoadCmkResponse = builder.build();
                                // codes 19 and 24 are still delivered as a finished call
                                if (responceBody.getErrCode() == 0 ||
                                        responceBody.getErrCode() == KmsErrorCode.ErrCodeCMKNotFound ||
                                        responceBody.getErrCode() == KmsErrorCode.ErrCodeCMKShouldBeReset) {
                                    // Because KmsErrorCode.ErrCodeCMKNotFound and
                                    // KmsErrorCode.ErrCodeCMKShouldBeReset also finish here,
                                    // onHttpRpcFinish must read the response's server error code
                                    // instead of treating every finish as a zero code.
                                    callBackListener.onHttpRpcFinish(kmsDownLoadCmkResponse);
                                } else {
                                    callBackListener.onHttpRpcError(kmsDownLoadCmkResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(1027).build());
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsHandleAppKeyInitRequest.class)) {
            final KmsHandleAppKeyInitRequest kmsAppKeyDataInitRequest = (KmsHandleAppKeyInitRequest) httpRpcRequest;
            // Serializes the ready-built ReqHandleAppKeyInit taken from the request.
            byte[] reqHandleAppKeyInitBytes = kmsAppKeyDataInitRequest.getReqHandleAppKeyInit().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsAppKeyDataInitRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqHandleAppKeyInitBytes, 0, reqHandleAppKeyInitBytes.length))
                    .setRequestID(kmsAppKeyDataInitRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "HandleAppKeyInit," + e.getMessage());
                            KmsLog.e(TAG, "HandleAppKeyInit_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017 in the server error code.
                            KmsHandleAppKeyInitResponse kmsAppKeyDataInitResponse = KmsHandleAppKeyInitResponse.newBuilder().setServerErrorCode(1017).build();
                            callBackListener.onHttpRpcError(kmsAppKeyDataInitResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "HandleAppKeyInit",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsHandleAppKeyInitResponse.Builder builder = KmsHandleAppKeyInitResponse.newBuilder();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "HandleAppKeyInit_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setServerErrorCode(code).build());
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "HandleAppKeyInit_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "HandleAppKeyInit_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());

                                // Here the payload is parsed before the server code is stored; a
                                // parse failure leaves the builder without the server code and the
                                // catch sets 1027, so the outcome matches the branches that store
                                // the code first.
                                OmkmsService.ResHandleAppKeyInit resHandleAppKeyInit = OmkmsService.ResHandleAppKeyInit.parseFrom(responceBody.getSpecific());
                                builder.setServerErrorCode(responceBody.getErrCode());
                                builder.setResHandleAppKeyInit(resHandleAppKeyInit);
                                KmsHandleAppKeyInitResponse kmsAppKeyDataInitResponse = builder.build();
                                // Zero finishes with the payload; any other code errors with it.
                                if (responceBody.getErrCode() == 0) {
                                    callBackListener.onHttpRpcFinish(kmsAppKeyDataInitResponse);
                                } else {
                                    callBackListener.onHttpRpcError(kmsAppKeyDataInitResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setServerErrorCode(1027).build());
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsUploadAppKeyRequest.class)) {
            final KmsUploadAppKeyRequest kmsUploadAppDataRequest = (KmsUploadAppKeyRequest) httpRpcRequest;
            // Serializes the ready-built ReqUploadAppKey taken from the request.
            byte[] reqUploadAppKeyBytes = kmsUploadAppDataRequest.getReqUploadAppKey().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsUploadAppDataRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqUploadAppKeyBytes, 0, reqUploadAppKeyBytes.length))
                    .setRequestID(kmsUploadAppDataRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "UploadAppKey," + e.getMessage());
                            KmsLog.e(TAG, "UploadAppKey_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017 in the server error code.
                            KmsUploadAppKeyResponse kmsUploadAppDataResponse = KmsUploadAppKeyResponse.newBuilder().setErrorCodeServer(1017).build();
                            callBackListener.onHttpRpcError(kmsUploadAppDataResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "UploadAppKey",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsUploadAppKeyResponse.Builder builder = KmsUploadAppKeyResponse.newBuilder();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "UploadAppKey_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(code).build());
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "UploadAppKey_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "UploadAppKey_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                // The server code is stored before the payload parses; a parse
                                // failure replaces it with 1027.
                                builder.setErrorCodeServer(responceBody.getErrCode());
                                builder.setResUploadAppKey(OmkmsService.ResUploadAppKey.parseFrom(responceBody.getSpecific()));
                                KmsUploadAppKeyResponse kmsUploadAppDataResponse = builder.build();
                                // Only a zero server code finishes; the parsed payload is attached
                                // either way.
                                if (responceBody.getErrCode() == 0) {
                                    callBackListener.onHttpRpcFinish(kmsUploadAppDataResponse);
                                } else {
                                    callBackListener.onHttpRpcError(kmsUploadAppDataResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(1027).build());
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsUploadAppKeysRequest.class)) {
            final KmsUploadAppKeysRequest kmsUploadAppKeysRequest = (KmsUploadAppKeysRequest) httpRpcRequest;
            // Serializes the ready-built ReqUploadAppKeys taken from the request.
            byte[] reqUploadAppKeysBytes = kmsUploadAppKeysRequest.getReqUploadAppKeys().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsUploadAppKeysRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqUploadAppKeysBytes, 0, reqUploadAppKeysBytes.length))
                    .setRequestID(kmsUploadAppKeysRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "UploadAppKeys," + e.getMessage());
                            KmsLog.e(TAG, "UploadAppKey_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017; the log label here reads UploadAppKey while
                            // the DcsHelper message above reads UploadAppKeys.
                            KmsUploadAppKeysResponse kmsUploadAppKeysResponse = KmsUploadAppKeysResponse.newBuilder().setErrorCodeServer(1017).build();
                            callBackListener.onHttpRpcError(kmsUploadAppKeysResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "UploadAppKeys",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsUploadAppKeysResponse.Builder builder = KmsUploadAppKeysResponse.newBuilder();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "UploadAppKey_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(code).build());
                                return;
                            }
                            try {
                                // The payload is parsed and attached before the server code is
                                // logged, so a payload that does not parse skips both log lines
                                // and goes straight to 1027.
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                builder.setErrorCodeServer(responceBody.getErrCode());
                                builder.setResUploadAppKeys(OmkmsService.ResUploadAppKeys.parseFrom(responceBody.getSpecific()));
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "UploadAppKey_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "UploadAppKey_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                KmsUploadAppKeysResponse kmsUploadAppKeysResponse = builder.build();
                                // Zero finishes, any other server code errors, both with the
                                // parsed payload.
                                if (responceBody.getErrCode() == 0) {
                                    callBackListener.onHttpRpcFinish(kmsUploadAppKeysResponse);
                                } else {
                                    callBackListener.onHttpRpcError(kmsUploadAppKeysResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(1027).build());
                            }

                        }
                    });
        } else if (httpRpcRequest.getClass().equals(KmsDownloadAppKeysRequest.class)) {
            final KmsDownloadAppKeysRequest kmsDownloadAppDataRequest = (KmsDownloadAppKeysRequest) httpRpcRequest;
            // Serializes the ready-built message from getReqDownloadAppKey.
            byte[] reqDownloadAppKeyBytes = kmsDownloadAppDataRequest.getReqDownloadAppKey().toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(kmsDownloadAppDataRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqDownloadAppKeyBytes, 0, reqDownloadAppKeyBytes.length))
                    .setRequestID(kmsDownloadAppDataRequest.getUuid())
                    .build();
            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());

            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "DownloadAppKeys," + e.getMessage());
                            KmsLog.e(TAG, "DownloadAppKeys_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Network failure is 1017 in the server error code.
                            KmsDownloadAppkeyResponse kmsDownloadAppDataResponse = KmsDownloadAppkeyResponse.newBuilder().setErrorCodeServer(1017).build();
                            callBackListener.onHttpRpcError(kmsDownloadAppDataResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "DownloadAppKeys",lastTime);
                            byte[] bytes = response.body().bytes();
                            KmsDownloadAppkeyResponse.Builder builder = KmsDownloadAppkeyResponse.newBuilder();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "DownloadAppKeys_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(code).build());
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) {
                                    KmsLog.e(TAG, "DownloadAppKeys_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "DownloadAppKeys_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                // The server code is stored, then the payload parsed and attached;
                                // a parse failure replaces the code with 1027.
                                builder.setErrorCodeServer(responceBody.getErrCode());
                                builder.setResDownloadAppKey(OmkmsService.ResDownloadAppKey.parseFrom(responceBody.getSpecific()));
                                KmsDownloadAppkeyResponse kmsDownloadAppKeyResponse = builder.build();
                                // code 20 is still delivered as a finished call
                                if (responceBody.getErrCode() == 0 || responceBody.getErrCode() == KmsErrorCode.ErrCodeAppKeyNotFound) {
                                    // onHttpRpcFinish therefore sees either zero or
                                    // KmsErrorCode.ErrCodeAppKeyNotFound in the response's server
                                    // error code and has to branch on it.
                                    callBackListener.onHttpRpcFinish(kmsDownloadAppKeyResponse);
                                } else {
                                    callBackListener.onHttpRpcError(kmsDownloadAppKeyResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(builder.setErrorCodeServer(1027).build());
                            }

                        }
                    });
        }else if (httpRpcRequest.getClass().equals(KmsGetAppWhiteListRequest.class)) {

            final KmsGetAppWhiteListRequest getAppWhiteListRequest = (KmsGetAppWhiteListRequest) httpRpcRequest;
            // Unlike most branches above, this inner request is built here from the request's
            // nonceD rather than taken ready-built.
            OmkmsService.ReqGetAppWhiteList reqGetAppWhiteListPb = OmkmsService.ReqGetAppWhiteList.newBuilder()
                    .setNonceD(getAppWhiteListRequest.getNonceD())
                    .build();
            byte[] reqGetAppWhiteListBytes = reqGetAppWhiteListPb.toByteArray();
            OmkmsService.RequestBody requestBody = OmkmsService.RequestBody.newBuilder()
                    .setAction(getAppWhiteListRequest.getAction())
                    .setSpecific(ByteString.copyFrom(reqGetAppWhiteListBytes, 0, reqGetAppWhiteListBytes.length))
                    .setRequestID(getAppWhiteListRequest.getUuid())
                    .build();

            Request request = createRequest(httpRpcRequest, requestBody.toByteArray());
            final long lastTime = System.currentTimeMillis();
            mHttpClient.newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            DcsHelper.logSubmit(context, "GetAppWhiteList," + e.getMessage());
                            KmsLog.e(TAG, "GetAppWhiteList_response " + NETWORK_ACCESS_ON_FAILURE_MESSAGE + e);
                            // Error responses carry a null white list payload; only the server
                            // error path below passes a parsed one.
                            KmsGetAppWhiteListResponse getAppWhiteListResponse = new KmsGetAppWhiteListResponse(1017, null);
                            callBackListener.onHttpRpcError(getAppWhiteListResponse);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            KmsHttpUtil.netCallTimeConsuming(context, "GetAppWhiteList",lastTime);
                            byte[] bytes = response.body().bytes();
                            int code = response.code();
                            if (code != 200) {
                                KmsLog.e(TAG, "GetAppWhiteList_response,Abnormal network access,response body hex: " + KmsUtils.byte2HexString(bytes));
                                callBackListener.onHttpRpcError(new KmsGetAppWhiteListResponse(code, null));
                                return;
                            }
                            try {
                                OmkmsService.ResponceBody responceBody = OmkmsService.ResponceBody.parseFrom(bytes);
                                if (responceBody.getErrCode() != 0) { //Rpc call failed
                                    KmsLog.e(TAG, "GetAppWhiteList_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());
                                }
                                KmsLog.d(TAG, "GetAppWhiteList_response," + " net response:" + response.code() + ", server response:" + responceBody.getErrCode());

                                // The payload is parsed inside the constructor call, so a parse
                                // failure throws before any response object exists and goes to the
                                // 1027 catch.
                                KmsGetAppWhiteListResponse getAppWhiteListResponse = new KmsGetAppWhiteListResponse(responceBody.getErrCode(),
                                        OmkmsService.ResGetAppWhiteList.parseFrom(responceBody.getSpecific()));
                                // Zero finishes and non-zero errors, both with the parsed white
                                // list.
                                if (responceBody.getErrCode() == 0) {
                                    callBackListener.onHttpRpcFinish(getAppWhiteListResponse);
                                } else {
                                    callBackListener.onHttpRpcError(getAppWhiteListResponse);
                                }
                            } catch (InvalidProtocolBufferException protoBufException) {
                                KmsLog.ex(protoBufException);
                                callBackListener.onHttpRpcError(new KmsGetAppWhiteListResponse(1027, null));
                            }

                        }
                    });
        }
    }


    /**
     *
     * @param httpRpcRequest request object
     * @param bodyByte request protobuf body
     * @return request object
     */
    private static Request createRequest(KmsHttpRpcRequest httpRpcRequest, byte[] bodyByte) {
        // The URL comes from the request object itself, so each request type chooses its own
        // endpoint.
        String rpcUrl = httpRpcRequest.getUrl();
        // RequestBody.create(MediaType, byte[]) sends the serialized envelope bytes exactly as
        // given, under the fixed octet-stream type.
        RequestBody body = RequestBody.create(MediaType.parse(MEDIA_TYPE), bodyByte);
        Request.Builder builder = new Request.Builder();
        // OkHttp requires a body for POST, which is always present here; url() throws
        // IllegalArgumentException for a malformed URL, and that surfaces in rpcCall before the
        // call is enqueued.
        builder.url(rpcUrl).method("POST", body);
        // The version header is BuildConfig.VERSION_CODE in decimal under the name "kmsversion",
        // the same for every request type.
        builder.header(KMS_VERSION, String.valueOf(BuildConfig.VERSION_CODE));
        return builder.build();
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private KmsHttpUtil() {

    }
    /**
     * Logs and submits the time elapsed since lastTime in milliseconds, with the operation label
     * first: lastTime 1000 and a current time of 1350 give UploadCMK,netCallTimeConsuming:350ms in
     * both the debug log and the DcsHelper submission.
     */
    private static void netCallTimeConsuming(final Context context, String submitMessage,long lastTime) {
        long newTime = System.currentTimeMillis();
        KmsLog.d(TAG,submitMessage+",netCallTimeConsuming:"+(newTime - lastTime)+"ms");
        // Runs from onResponse on an OkHttp dispatcher thread, so DcsHelper.netCallInfoSubmit is
        // called off the thread that called rpcCall.
        DcsHelper.netCallInfoSubmit(context, submitMessage + ",netCallTimeConsuming:" + (newTime - lastTime) + "ms");
    }

}
