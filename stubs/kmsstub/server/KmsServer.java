/*
 * A stand-in for the KMS server (small, local), which cannot be had. An HTTP server on 127.0.0.1 that takes
 * the app's POSTed omkmsservice RequestBody and answers a ResponceBody (HTTP 200) for the actions the key
 * daemon sends. It does the real key work, with kmsstub.crypto.OsecCrypto for the shared formats (ECIES,
 * AES-GCM, HMAC, signature and encrypt packs) and KmsPki for certificates:
 *  - opens every eclaim with the CE key, signs with CI (AddDeviceInit, AddDeviceReqCert over the SHA-256 of
 *    nonce_d||claim, GetAppWhiteList, UploadAppKeys) and with the account's AI (GetLSKFKDFConfig,
 *    DownloadCMK, DownloadAppKeys, packed);
 *  - "sends" the SMS code by logging it (and keeps it: lastSmsCode()), checks mac_d, nonce_s and the code,
 *    and issues DAI/DAE from the device's CSRs;
 *  - checks each device signature (DAI) over an open nonce_s it gave out, keeps the ECMK3 and the app keys
 *    of each account (opened with AE) and re-encrypts them to the asking device's DAE.
 * State is in memory. The white list is the JSON file it is given, sent as it is as GetAppWhiteList's
 * claim: {"version":1,"white_list":[{"app_id":..,"package_name":..,"package_info":{"signature":..},
 * "sec_level":..}]}. Error codes are those of com.heytap.osec.kms.data.KmsErrorCode.
 */
package kmsstub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kmsstub.crypto.OsecCrypto;
import omkmsservice.OmkmsService;

public final class KmsServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long SMS_VALID_MS = 5 * 60 * 1000;
    private static final int SMS_MAX_FAILS = 5;
    private static final int OPEN_NONCES = 8;

    private static HttpServer http;
    private static volatile String lastSmsCode;

    /** An error answer: err_code, and the specific the answer still carries (or null). */
    private static final class KmsError extends Exception {
        final int code;
        final MessageLite body;

        KmsError(int code, String message) {
            this(code, message, null);
        }

        KmsError(int code, String message, MessageLite body) {
            super(message);
            this.code = code;
            this.body = body;
        }
    }

    private interface Parse<T> {
        T from(byte[] bytes) throws InvalidProtocolBufferException;
    }

    private static final class AppKey {
        final byte[] packed; // the CMS encrypt pack of the app key under the account's CMK, as AE opened it
        final int version;

        AppKey(byte[] packed, int version) {
            this.packed = packed;
            this.version = version;
        }
    }

    private static final class Device {
        String token;
        String nonceS; // of AddDeviceInit, for AddDeviceReqCert
        String smsCode;
        long smsTime;
        int smsFails;
        String daiCert;
        String daeCert;
        boolean done;
        final List<byte[]> cmkNonces = new ArrayList<>(); // GetLSKFKDFConfig -> (RE)UploadCMK, DownloadCMK
        final List<byte[]> keyNonces = new ArrayList<>(); // HandleAppKeyInit -> UploadAppKeys, DownloadAppKeys
    }

    private static final class Account {
        final OmkmsService.LSKF_KDF_Config config;
        final KmsPki.Entity ai;
        final KmsPki.Entity ae;
        final Map<String, Device> devices = new HashMap<>();
        final Map<String, AppKey> appKeys = new HashMap<>();
        String ecmk3;
        String lskf2;
        int cmkVersion;
        boolean cmkBroken;

        Account(String ssoid, KmsPki pki) throws Exception {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            config = OmkmsService.LSKF_KDF_Config.newBuilder().setPrf("HMAC-SHA256").setAccountId(ssoid)
                    .setSalt(hex(salt)).setC(10000).setDkLen(256).build();
            ai = pki.entity(ssoid + "_ai.omkms");
            ae = pki.entity(ssoid + "_ae.omkms");
        }
    }

    private final File whiteList;
    private final KmsPki pki;
    private final KmsPki.Entity ce;
    private final KmsPki.Entity ci;
    private final Map<String, Account> accounts = new HashMap<>();

    private KmsServer(File whiteList, File caDir) throws Exception {
        this.whiteList = whiteList;
        pki = new KmsPki(caDir);
        ce = pki.entity("KMS CE");
        ci = pki.entity("KMS CI");
    }

    /** Starts the server with the CA files of system property kms.server.ca.dir (default stubs/kmsstub/server). */
    public static String start(File whiteList) throws Exception {
        return start(whiteList, new File(System.getProperty("kms.server.ca.dir", "stubs/kmsstub/server")));
    }

    /**
     * Starts (or restarts, with empty state) the server on 127.0.0.1 and a free port.
     *
     * @return the URL the app must post to (kms.server.url)
     */
    public static synchronized String start(File whiteList, File caDir) throws Exception {
        stop();
        KmsServer server = new KmsServer(whiteList, caDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", server::handle);
        http.start();
        log("listening on " + url());
        return url();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The URL of the running server, or null. */
    public static synchronized String url() {
        return http == null ? null : "http://127.0.0.1:" + http.getAddress().getPort() + "/omkms";
    }

    /** The last SMS code "sent" (logged), or null. */
    public static String lastSmsCode() {
        return lastSmsCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out = new byte[0];
        int status = 405;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) {
                out = answer(body, exchange.getRequestHeaders().getFirst("kmsversion")).toByteArray();
                status = 200;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized OmkmsService.ResponceBody answer(byte[] body, String kmsVersion) {
        OmkmsService.ResponceBody.Builder res = OmkmsService.ResponceBody.newBuilder();
        String action = "?";
        try {
            OmkmsService.RequestBody req;
            try {
                req = OmkmsService.RequestBody.parseFrom(body);
            } catch (InvalidProtocolBufferException e) {
                throw new KmsError(10, "body is no RequestBody");
            }
            action = req.getAction();
            res.setRequestId(req.getRequestID());
            if (kmsVersion == null || kmsVersion.isEmpty()) {
                throw new KmsError(26, "no kmsversion header");
            }
            res.setSpecific(dispatch(action, req.getSpecific().toByteArray()).toByteString());
            log(action + ": ok");
        } catch (KmsError e) {
            res.setErrCode(e.code);
            if (e.body != null) {
                res.setSpecific(e.body.toByteString());
            }
            log(action + ": error " + e.code + ", " + e.getMessage());
        } catch (InvalidProtocolBufferException e) {
            res.setErrCode(13);
            log(action + ": error 13, specific not parsable");
        } catch (Exception e) {
            res.setErrCode(1);
            log(action + ": error 1, " + e);
        }
        return res.build();
    }

    private MessageLite dispatch(String action, byte[] spec) throws Exception {
        switch (action) {
            case "GetServiceCertChain":
                return OmkmsService.ResGetCertChain.newBuilder().setCertCE(ce.cert).setCertCI(ci.cert)
                        .addCertChain(pki.caCert).build();
            case "AddDeviceInit":
                return addDeviceInit(OmkmsService.ReqAddDeviceInit.parseFrom(spec));
            case "AddDeviceReqCert":
                return addDeviceReqCert(OmkmsService.ReqAddDeviceReqCert.parseFrom(spec));
            case "AddDeviceDone":
                return addDeviceDone(OmkmsService.ReqAddDeviceDone.parseFrom(spec));
            case "GetLSKFKDFConfig":
                return getLskfKdfConfig(OmkmsService.ReqGetLSKFKDFConfig.parseFrom(spec));
            case "UploadCMK":
                return uploadCmk(OmkmsService.ReqUploadCMK.parseFrom(spec));
            case "REUploadCMK":
                return reUploadCmk(OmkmsService.ReqReUploadCMK.parseFrom(spec));
            case "DownloadCMK":
                return downloadCmk(OmkmsService.ReqDownloadCMK.parseFrom(spec));
            case "HandleAppKeyInit":
                return handleAppKeyInit(OmkmsService.ReqHandleAppKeyInit.parseFrom(spec));
            case "UploadAppKeys":
                return uploadAppKeys(OmkmsService.ReqUploadAppKeys.parseFrom(spec));
            case "DownloadAppKeys":
            case "DownloadAppKey":
                return downloadAppKeys(OmkmsService.ReqDownloadAppKey.parseFrom(spec));
            case "GetAppWhiteList":
                return getAppWhiteList(OmkmsService.ReqGetAppWhiteList.parseFrom(spec));
            default:
                throw new KmsError(14, "action not supported");
        }
    }

    private MessageLite addDeviceInit(OmkmsService.ReqAddDeviceInit req) throws Exception {
        OmkmsService.ReqAddDeviceInitClaim c = open(req.getEclaim(), OmkmsService.ReqAddDeviceInitClaim::parseFrom);
        if (c.getSsoid().isEmpty() || c.getDeviceId().isEmpty() || c.getNonceD().isEmpty()) {
            throw new KmsError(15, "ssoid, device_id and nonce_d are needed");
        }
        if (c.getToken().isEmpty()) {
            throw new KmsError(17, "no token");
        }
        Account a = accounts.get(c.getSsoid());
        if (a == null) {
            a = new Account(c.getSsoid(), pki);
            accounts.put(c.getSsoid(), a);
        }
        Device d = a.devices.computeIfAbsent(c.getDeviceId(), k -> new Device());
        d.token = c.getToken();
        d.nonceS = b64(random(16));
        d.smsCode = String.format("%06d", RANDOM.nextInt(1000000));
        d.smsTime = System.currentTimeMillis();
        d.smsFails = 0;
        lastSmsCode = d.smsCode;
        log("SMS to the phone of account " + c.getSsoid() + " (device " + c.getDeviceId() + "): code " + d.smsCode);
        String ssoid = c.getSsoid();
        return OmkmsService.ResAddDeviceInit.newBuilder().setNonceS(d.nonceS).setLskfKdfConfig(a.config)
                .setSig(ByteString.copyFrom(KmsPki.sign(ci.key, unb64(c.getNonceD()), a.config.toByteArray())))
                .setSmscodeRecipient("***" + ssoid.substring(Math.max(0, ssoid.length() - 4))).build();
    }

    private MessageLite addDeviceReqCert(OmkmsService.ReqAddDeviceReqCert req) throws Exception {
        OmkmsService.ReqAddDeviceReqCertClaim c = open(req.getEclaim(), OmkmsService.ReqAddDeviceReqCertClaim::parseFrom);
        Account a = accounts.get(c.getSsoid());
        Device d = a == null ? null : a.devices.get(c.getDeviceId());
        if (d == null || d.nonceS == null) {
            throw new KmsError(18, "no AddDeviceInit open for this device");
        }
        if (!d.nonceS.equals(c.getNonceS())) {
            throw new KmsError(6, "nonce_s does not match");
        }
        if (!d.token.equals(c.getToken())) {
            throw new KmsError(17, "token is not the one of AddDeviceInit");
        }
        byte[] macInput = b64(cat(unb64(d.nonceS), c.getSmsCode().getBytes(StandardCharsets.UTF_8),
                req.getEclaim().toByteArray())).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(OsecCrypto.genHmacDevice(d.token.getBytes(StandardCharsets.UTF_8), macInput),
                req.getMacD().toByteArray())) {
            throw new KmsError(4, "mac_d does not check");
        }
        if (System.currentTimeMillis() - d.smsTime > SMS_VALID_MS) {
            d.nonceS = null;
            throw new KmsError(37, "SMS code expired");
        }
        if (!d.smsCode.equals(c.getSmsCode())) {
            if (++d.smsFails >= SMS_MAX_FAILS) {
                d.nonceS = null;
                throw new KmsError(36, "too many wrong SMS codes");
            }
            throw new KmsError(7, "wrong SMS code");
        }
        String dai = pki.fromCsr(c.getCsrDAI(), c.getSsoid() + "_i." + c.getDeviceId() + ".omkms");
        String dae = pki.fromCsr(c.getCsrDAE(), c.getSsoid() + "_e." + c.getDeviceId() + ".omkms");
        if (dai == null || dae == null) {
            throw new KmsError(15, "CSR invalid (signature or common name)");
        }
        d.nonceS = null;
        d.daiCert = dai;
        d.daeCert = dae;
        d.done = false;
        OmkmsService.ResAddDeviceReqCertClaim claim = OmkmsService.ResAddDeviceReqCertClaim.newBuilder()
                .setCertAI(a.ai.cert).setCertAE(a.ae.cert).setCertDAI(dai).setCertDAE(dae).addCertChain(pki.caCert).build();
        // The app checks this signature with the SHA-256 of nonce_d||claim as the message.
        byte[] digest = OsecCrypto.osecMessageDigest(cat(unb64(c.getNonceD()), claim.toByteArray()));
        return OmkmsService.ResAddDeviceReqCert.newBuilder().setClaim(claim)
                .setSig(ByteString.copyFrom(KmsPki.sign(ci.key, digest))).build();
    }

    private MessageLite addDeviceDone(OmkmsService.ReqAddDeviceDone req) throws Exception {
        OmkmsService.ReqAddDeviceDoneClaim c = open(req.getEclaim(), OmkmsService.ReqAddDeviceDoneClaim::parseFrom);
        Account a = accounts.get(c.getSsoid());
        Device d = a == null ? null : a.devices.get(c.getDeviceId());
        if (d == null || d.daiCert == null) {
            throw new KmsError(12, "device has no certificates");
        }
        if (!d.token.equals(c.getToken())) {
            throw new KmsError(17, "token is not the one of AddDeviceInit");
        }
        d.done = true;
        log("device " + c.getDeviceId() + " of account " + c.getSsoid() + " registered");
        return OmkmsService.ResAddDeviceDone.newBuilder().setResult("success").build();
    }

    private MessageLite getLskfKdfConfig(OmkmsService.ReqGetLSKFKDFConfig req) throws Exception {
        OmkmsService.ReqGetLSKFKDFConfigClaim c = open(req.getEclaim(), OmkmsService.ReqGetLSKFKDFConfigClaim::parseFrom);
        Device d = device(c.getAccountId(), c.getDeviceId());
        Account a = accounts.get(c.getAccountId());
        byte[] nonceS = random(16);
        keep(d.cmkNonces, nonceS);
        byte[] sig = KmsPki.sign(a.ai.key, unb64(c.getNonceD()), a.config.toByteArray());
        return OmkmsService.ResGetLSKFKDFConfig.newBuilder().setNonceS(b64(nonceS)).setLskfKdfConfig(a.config)
                .setSig(b64(OsecCrypto.osecCmsSignaturePack(sig))).build();
    }

    private MessageLite uploadCmk(OmkmsService.ReqUploadCMK req) throws Exception {
        OmkmsService.ReqUploadCMKEClaim e = open(req.getEclaim(), OmkmsService.ReqUploadCMKEClaim::parseFrom);
        OmkmsService.ReqUploadCMKClaim c = e.getClaim();
        Device d = device(c.getAccountId(), c.getDeviceId());
        checkDai(d, d.cmkNonces, c.toByteArray(), unb64(e.getSig()));
        checkNotRooted(c.getDeviceStatus());
        Account a = accounts.get(c.getAccountId());
        if (a.ecmk3 != null && !a.cmkBroken) {
            throw new KmsError(21, "the account has a CMK");
        }
        if (openEcmk3(a, c.getEcmk3().getB64Ecmk3(), c.getLskf2()) == null) {
            throw new KmsError(31, "ecmk3 does not open with AE and lskf2");
        }
        if (a.ecmk3 != null) {
            a.appKeys.clear(); // they were under the broken CMK
        }
        a.ecmk3 = c.getEcmk3().getB64Ecmk3();
        a.lskf2 = c.getLskf2();
        a.cmkVersion = c.getEcmk3().getVersion();
        a.cmkBroken = false;
        return OmkmsService.ResUploadCMK.newBuilder().setResult("success").build();
    }

    private MessageLite reUploadCmk(OmkmsService.ReqReUploadCMK req) throws Exception {
        OmkmsService.ReqReUploadCMKEClaim e = open(req.getEclaim(), OmkmsService.ReqReUploadCMKEClaim::parseFrom);
        OmkmsService.ReqReUploadCMKClaim c = e.getClaim();
        Device d = device(c.getSsoid(), c.getDeviceId());
        checkDai(d, d.cmkNonces, c.toByteArray(), unb64(e.getSig()));
        Account a = accounts.get(c.getSsoid());
        if (a.ecmk3 == null || a.cmkBroken) {
            throw new KmsError(19, "no CMK");
        }
        if (!same(a.lskf2, c.getLskf2Old())) {
            throw new KmsError(30, "lskf2_old does not match");
        }
        if (openEcmk3(a, c.getEcmk3().getB64Ecmk3(), c.getLskf2New()) == null) {
            throw new KmsError(31, "ecmk3 does not open with AE and lskf2_new");
        }
        a.ecmk3 = c.getEcmk3().getB64Ecmk3();
        a.lskf2 = c.getLskf2New();
        a.cmkVersion = c.getEcmk3().getVersion();
        return OmkmsService.ResReUploadCMK.newBuilder().setResult("success").build();
    }

    private MessageLite downloadCmk(OmkmsService.ReqDownloadCMK req) throws Exception {
        OmkmsService.ReqDownloadCMKEClaim e = open(req.getEclaim(), OmkmsService.ReqDownloadCMKEClaim::parseFrom);
        OmkmsService.ReqDownloadCMKClaim c = e.getClaim();
        Device d = device(c.getAccountId(), c.getDeviceId());
        checkDai(d, d.cmkNonces, c.toByteArray(), unb64(e.getSig()));
        checkNotRooted(c.getDeviceStatus());
        Account a = accounts.get(c.getAccountId());
        if (a.ecmk3 == null) {
            throw new KmsError(19, "no CMK yet");
        }
        if (a.cmkBroken) {
            throw new KmsError(24, "the CMK must be reset");
        }
        if (!same(a.lskf2, c.getLskf2())) {
            throw new KmsError(30, "lskf2 does not match");
        }
        Device target = a.devices.get(c.getTargetDeviceId());
        if (target == null || target.daeCert == null) {
            throw new KmsError(12, "target device has no DAE");
        }
        byte[] ecmk1 = openEcmk3(a, a.ecmk3, a.lskf2);
        if (ecmk1 == null) {
            a.cmkBroken = true;
            throw new KmsError(24, "the kept ECMK3 does not open, the CMK must be reset");
        }
        OmkmsService.ECMKReT re = OmkmsService.ECMKReT.newBuilder().setVersion(a.cmkVersion)
                .setB64EcmkReT(b64(OsecCrypto.osecEciesEncryptWithCert(bytes(target.daeCert), ecmk1))).build();
        byte[] sig = KmsPki.sign(a.ai.key, unb64(c.getNonceD()), re.toByteArray());
        return OmkmsService.ResDownloadCMK.newBuilder().setSig(b64(OsecCrypto.osecCmsSignaturePack(sig)))
                .addEcmkRe(re).build();
    }

    private MessageLite handleAppKeyInit(OmkmsService.ReqHandleAppKeyInit req) throws Exception {
        OmkmsService.ReqHandleAppKeyInitClaim c = open(req.getEclaim(), OmkmsService.ReqHandleAppKeyInitClaim::parseFrom);
        Device d = device(c.getSsoid(), c.getDeviceId());
        byte[] nonceS = random(16);
        keep(d.keyNonces, nonceS);
        return OmkmsService.ResHandleAppKeyInit.newBuilder().setNonceS(b64(nonceS)).build();
    }

    private MessageLite uploadAppKeys(OmkmsService.ReqUploadAppKeys req) throws Exception {
        byte[] claim = openBytes(req.getEclaim());
        OmkmsService.ReqUploadAppKeysClaim c = parse(claim, OmkmsService.ReqUploadAppKeysClaim::parseFrom);
        Device d = device(c.getSsoid(), c.getDeviceId());
        checkDai(d, d.keyNonces, claim, req.getSignature().toByteArray());
        Account a = accounts.get(c.getSsoid());
        Set<String> listed = whiteListedAppIds();
        OmkmsService.ResUploadAppKeysClaim.Builder results = OmkmsService.ResUploadAppKeysClaim.newBuilder();
        for (OmkmsService.EAppKey key : c.getAppKeysList()) {
            int err = 0;
            if (!listed.contains(key.getAppId())) {
                err = 15;
            } else if (a.appKeys.containsKey(key.getAppId())) {
                err = 22;
            } else {
                byte[] packed = OsecCrypto.osecEciesDecryptWithCert(bytes(a.ae.cert), bytes(a.ae.privPem),
                        key.getEAppKey2().toByteArray());
                if (packed == null || OsecCrypto.osecCmsEncryptUnPack(packed) == null) {
                    err = 32;
                } else {
                    a.appKeys.put(key.getAppId(), new AppKey(packed, key.getVersion()));
                }
            }
            log("UploadAppKeys: app " + key.getAppId() + " -> " + err);
            results.addUploadResults(OmkmsService.UploadAppKeyResult.newBuilder().setAppId(key.getAppId()).setErrCode(err));
        }
        byte[] resClaim = results.build().toByteArray();
        return OmkmsService.ResUploadAppKeys.newBuilder().setClaim(ByteString.copyFrom(resClaim))
                .setSignature(ByteString.copyFrom(KmsPki.sign(ci.key, c.getNonceD().toByteArray(), resClaim))).build();
    }

    private MessageLite downloadAppKeys(OmkmsService.ReqDownloadAppKey req) throws Exception {
        byte[] claim = openBytes(req.getEclaim());
        OmkmsService.ReqDownloadAppKeyClaim c = parse(claim, OmkmsService.ReqDownloadAppKeyClaim::parseFrom);
        Device d = device(c.getSsoid(), c.getDeviceId());
        checkDai(d, d.keyNonces, claim, req.getSignature().toByteArray());
        Account a = accounts.get(c.getSsoid());
        byte[] nonceD = unb64(c.getNonceD());
        OmkmsService.ResDownloadAppKey.Builder res = OmkmsService.ResDownloadAppKey.newBuilder();
        boolean missing = false;
        for (String appId : c.getAppIdList()) {
            AppKey key = a.appKeys.get(appId);
            if (key == null) {
                missing = true;
                res.addAppKey(OmkmsService.AppKeyPerApp.newBuilder().setAppId(appId).setErrCode(20));
                continue;
            }
            byte[] e = OsecCrypto.osecEciesEncryptWithCert(bytes(d.daeCert), key.packed);
            byte[] sig = KmsPki.sign(a.ai.key, nonceD, e, new byte[] {(byte) key.version});
            res.addAppKey(OmkmsService.AppKeyPerApp.newBuilder().setAppId(appId).setErrCode(0)
                    .setKey(OmkmsService.ResAppKey.newBuilder().setEAppkey1Re(ByteString.copyFrom(e))
                            .setVersion(key.version).setSignature(ByteString.copyFrom(OsecCrypto.osecCmsSignaturePack(sig)))));
        }
        if (missing) {
            throw new KmsError(20, "some app keys are not there yet", res.build());
        }
        return res.build();
    }

    private MessageLite getAppWhiteList(OmkmsService.ReqGetAppWhiteList req) throws Exception {
        byte[] claim = Files.readAllBytes(whiteList.toPath());
        return OmkmsService.ResGetAppWhiteList.newBuilder().setClaim(ByteString.copyFrom(claim))
                .setSig(ByteString.copyFrom(KmsPki.sign(ci.key, unb64(req.getNonceD()), claim))).build();
    }

    /** The registered device (AddDeviceDone) of the account: 23 without the account, 12 without the device. */
    private Device device(String ssoid, String deviceId) throws KmsError {
        Account a = accounts.get(ssoid);
        if (a == null) {
            throw new KmsError(23, "account not there");
        }
        Device d = a.devices.get(deviceId);
        if (d == null || d.daiCert == null || !d.done) {
            throw new KmsError(12, "device not registered");
        }
        return d;
    }

    /** Checks the packed DAI signature over nonce_s||claim for one of the device's open nonces, and uses that nonce up. */
    private static void checkDai(Device d, List<byte[]> nonces, byte[] claim, byte[] packedSig) throws KmsError {
        byte[] sig = packedSig == null ? null : OsecCrypto.osecCmsSignatureUnPack(packedSig);
        for (Iterator<byte[]> it = nonces.iterator(); sig != null && it.hasNext(); ) {
            if (OsecCrypto.osecEcdsaVerify(bytes(d.daiCert), cat(it.next(), claim), sig)) {
                it.remove();
                return;
            }
        }
        throw new KmsError(8, "claim signature does not check with DAI and an open nonce_s");
    }

    private static void checkNotRooted(String deviceStatus) throws KmsError {
        boolean rooted = false;
        try {
            JsonElement root = JsonParser.parseString(deviceStatus).getAsJsonObject().get("RootStatus");
            rooted = root != null && root.getAsBoolean();
        } catch (RuntimeException e) {
            // no JSON status: nothing says the device is rooted
        }
        if (rooted) {
            throw new KmsError(29, "device is rooted");
        }
    }

    /** ECMK1 (the CMK under lskf1) out of an ECMK3: AE opens it, then lskf2; null if either fails. */
    private static byte[] openEcmk3(Account a, String b64Ecmk3, String lskf2) {
        try {
            byte[] ecmk2 = OsecCrypto.osecEciesDecryptWithCert(bytes(a.ae.cert), bytes(a.ae.privPem), unb64(b64Ecmk3));
            return ecmk2 == null ? null : OsecCrypto.osecAesGcmDecrypt(unb64(lskf2), ecmk2);
        } catch (KmsError e) {
            return null;
        }
    }

    private Set<String> whiteListedAppIds() throws IOException {
        Set<String> ids = new HashSet<>();
        for (JsonElement item : JsonParser.parseString(new String(Files.readAllBytes(whiteList.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("white_list")) {
            ids.add(item.getAsJsonObject().get("app_id").getAsString());
        }
        return ids;
    }

    private byte[] openBytes(ByteString eclaim) throws KmsError {
        byte[] plain = OsecCrypto.osecEciesDecryptWithCert(bytes(ce.cert), bytes(ce.privPem), eclaim.toByteArray());
        if (plain == null) {
            throw new KmsError(2, "eclaim does not open with CE");
        }
        return plain;
    }

    private <T> T open(ByteString eclaim, Parse<T> parser) throws KmsError {
        return parse(openBytes(eclaim), parser);
    }

    private static <T> T parse(byte[] claim, Parse<T> parser) throws KmsError {
        try {
            return parser.from(claim);
        } catch (InvalidProtocolBufferException e) {
            throw new KmsError(3, "claim not parsable");
        }
    }

    private static void keep(List<byte[]> nonces, byte[] nonce) {
        nonces.add(nonce);
        if (nonces.size() > OPEN_NONCES) {
            nonces.remove(0);
        }
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(bytes(a), bytes(b));
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] unb64(String s) throws KmsError {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new KmsError(15, "not Base64");
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    private static void log(String message) {
        System.out.println("KmsServer: " + message);
    }
}
