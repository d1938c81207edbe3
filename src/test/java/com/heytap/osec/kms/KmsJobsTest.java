/*
 * Runs the KMS enrolment, app-key and LSKF flows through the bound daemon against a local KMS
 * server started for each test from a white-list file. Callback answers are gathered as strings,
 * and await idles the main looper until the expected one arrives. A shadow reduces the caller
 * check to a package-name comparison, so the installed client package is accepted. Each test
 * starts with reset statics, three installed apps, a version-1 white list naming one app and a
 * registered callback. proxy() can put an HTTP server in front of the KMS server to hold back or
 * fail a single action.
 */
package com.heytap.osec.kms;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.heytap.openid.host.Host;
import com.heytap.openid.host.KmsCommands;
import com.heytap.osec.kms.data.InitOsecKmsCach;
import com.heytap.osec.kms.service.KmsDaemonService;
import com.heytap.osec.kms.service.whitelist.db.LocalCacheManager;
import com.heytap.osec.kms.utils.AppUtils;
import com.heytap.osec.kms.utils.KmsUtils;
import com.heytap.osec.kms.utils.SpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kmsstub.keystore.AndroidKeyStoreProvider;
import kmsstub.server.KmsServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import omkmsservice.OmkmsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The KMS jobs end to end through the binder against the KMS server stand-in. The trusted client's
 * signature cannot be had, so here (and only here) the caller check trusts the package name alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KmsJobsTest.ShadowKmsUtils.class)
public class KmsJobsTest {
    /**
     * uids for the accepted client, a white-listed app and an app left off the list.
     */
    private static final int CLOUD = 10160;
    private static final int APP = 10161;
    private static final int OTHER = 10162;
    /**
     * Sent on every request; TOKEN is also one of the secrets the log check looks for.
     */
    private static final String SSOID = "ssoid1";
    private static final String DEVICE = "device1";
    private static final String TOKEN = "token1";

    /** Test-only: the caller check passes for the trusted package name whatever its signature. */
    @Implements(KmsUtils.class)
    public static class ShadowKmsUtils {
        @Implementation
        protected static boolean customUserInterfaceVerification(Context context, String pkgName) {
            // The signature is not looked at; only the exact package name passes.
            return "com.heytap.cloud".equals(pkgName);
        }
    }

    /**
     * The callbacks write to this list while await reads and trims it; a copy-on-write list lets
     * both happen without locking.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private File whiteList;
    private IKmsDaemonService service;
    private HttpServer proxy;

    private final IKmsCallback.Stub callback = new IKmsCallback.Stub() {
        @Override
        public void onReqKmsInstanceResponse(OsecKeyStore keyStore) {
            answers.add("instance " + keyStore.getErrorCode() + (keyStore.isAvailable() ? " available" : ""));
        }

        @Override
        public void onSmsCodeResponse(AidlResponse response) {
            answers.add("sms " + response.getErrorCode());
        }
    };

    private final IKmsResponse.Stub response = new IKmsResponse.Stub() {
        @Override
        public void onResponse(AidlResponse aidlResponse) {
            answers.add("lskf " + aidlResponse.getErrorCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Statics are reset before the installs and the server start, because they outlive earlier
        // tests in the sandbox.
        resetStatics();
        Host.install("com.heytap.cloud", CLOUD);
        Host.install("com.example.app", APP);
        Host.install("com.example.other", OTHER);
        whiteList = File.createTempFile("kms-white-list", ".json");
        writeWhiteList(1, "com.example.app");
        KmsCommands.startServer(whiteList);
        service = KmsCommands.bind();
        Host.callAs(CLOUD);
        // Registering as the client answers 0; every callback answer in these tests arrives
        // through this callback.
        assertEquals(0, service.registerCallBack(callback));
    }

    @After
    public void tearDown() {
        // The proxy exists only in tests that called proxy().
        if (proxy != null) {
            proxy.stop(0);
        }
        KmsServer.stop();
        whiteList.delete();
    }

    /** Static state outlives a test in the sandbox: the keystore, the service's per-caller maps, the white-list cache. */
    private static void resetStatics() throws Exception {
        ((Map<?, ?>) field(AndroidKeyStoreProvider.class, "ENTRIES").get(null)).clear();
        ((Map<?, ?>) field(AndroidKeyStoreProvider.class, "CREATED").get(null)).clear();
        // The service's maps are found by field name through reflection, so renaming one makes
        // setup fail with NoSuchFieldException.
        for (String map : new String[]{"aidlResponseMap", "osecKeyStoreMap", "cacheMap"}) {
            ((Map<?, ?>) field(KmsDaemonService.class, map).get(null)).clear();
        }
        // Drops the cached white-list instance and zeroes its last time so that no cache carries
        // over.
        field(LocalCacheManager.class, "sInstance").set(null, null);
        field(LocalCacheManager.class, "sLastTime").set(null, 0L);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on type itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void writeWhiteList(int version, String... packages) throws Exception {
        StringBuilder items = new StringBuilder();
        for (String pkg : packages) {
            // Each entry's signature is read from the installed package, so it matches the app;
            // app_id is "id." plus the package name and sec_level is 1.
            items.append(items.length() > 0 ? "," : "").append("{\"app_id\":\"id.").append(pkg)
                    .append("\",\"package_name\":\"").append(pkg).append("\",\"package_info\":{\"signature\":\"")
                    .append(AppUtils.getSignFormPackage(Host.app(), pkg)).append("\"},\"sec_level\":1}");
        }
        // One package gives {"version":1,"white_list":[{...}]}; the file is overwritten on each
        // call.
        Files.write(whiteList.toPath(), ("{\"version\":" + version + ",\"white_list\":[" + items + "]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts a server in front of the KMS server: replies to the action pass through once release opens, or,
     * without release, the action gets an HTML 503 page, as a proxy in front of a down server sends.
     */
    private void proxy(String action, CountDownLatch release) throws Exception {
        String target = KmsServer.url();
        OkHttpClient client = new OkHttpClient();
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The request is parsed as an RequestBody message to read its action; only that action
            // is held back or failed.
            boolean mine = OmkmsService.RequestBody.parseFrom(body).getAction().equals(action);
            int status = 503;
            byte[] out = "<html><body>503 Service Unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            // With a latch, the matching request waits up to 30 s for release before it is
            // forwarded.
            if (mine && release != null) {
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            // Forwards everything except the matching action when there is no latch, copying the
            // kmsversion header; the server's status and body then replace the 503 page.
            if (!mine || release != null) {
                try (Response reply = client.newCall(new Request.Builder().url(target)
                        .header("kmsversion", exchange.getRequestHeaders().getFirst("kmsversion"))
                        .post(RequestBody.create(MediaType.parse("application/octet-stream"), body)).build()).execute()) {
                    status = reply.code();
                    out = reply.body().bytes();
                }
            }
            // The length is the body's byte count, so the reply goes out with a fixed length.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        proxy.start();
        // Points the service at the proxy; a test that stops the proxy must set KmsServer.url()
        // back itself.
        System.setProperty("kms.server.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/omkms");
    }

    /** Runs the main looper until the answer comes (30 s at most) and takes the answers up to it. */
    private void await(String answer) throws Exception {
        // Idles the main looper every 20 ms so callbacks posted there run, and fails listing the
        // answers seen once 30 s have passed.
        long end = System.currentTimeMillis() + 30000;
        while (!answers.contains(answer)) {
            assertTrue("no " + answer + " in " + answers, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Removes the answer and everything before it, so a later await for the same string needs
        // a new one; for example [sms 5200, sms 5201] awaiting sms 5200 leaves [sms 5201].
        answers.subList(0, answers.indexOf(answer) + 1).clear();
    }

    private void enrol(String lskf, String version) throws Exception {
        Host.callAs(CLOUD);
        // The request brings one SMS answer, the code the server issued last is sent back, and a
        // second SMS answer and the instance answer must follow before enrol returns.
        service.reqKmsInstance(lskf, version, SSOID, DEVICE, TOKEN);
        await("sms 5200");
        service.setSmsCode(KmsServer.lastSmsCode(), "com.heytap.cloud");
        await("sms 5201");
        await("instance 0 available");
    }

    private String appKey(int uid) throws Exception {
        // Switches to uid only for this call and back to the client, so later service calls still
        // come from the client.
        Host.callAs(uid);
        String key = service.getAppKey(SSOID, DEVICE, TOKEN);
        Host.callAs(CLOUD);
        return key;
    }

    private String awaitAppKey(int uid) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String key;
        // Polls until a key arrives or 30 s pass; on timeout it returns null and leaves the
        // failure to the caller's assertion.
        while ((key = appKey(uid)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return key;
    }

    @Test
    public void newDeviceEnrolsByTheSmsCodeAndTheSecondRequestAnswersAtOnce() throws Exception {
        // The account is new: the server has no CMK (19), so the device makes one and uploads it.
        enrol("1111", "1");
        // Once enrolled, a second request answers before it returns, so the answer is taken
        // without waiting.
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        assertEquals("instance 0 available", answers.remove(0));
    }

    @Test
    public void whiteListedAppGetsItsKeyAndOthersGetNull() throws Exception {
        enrol("1111", "1");
        String key = awaitAppKey(APP);
        assertNotNull(key);
        // An app key decodes from Base64 to 32 bytes, and reading it again gives the same key.
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
        assertEquals(key, appKey(APP));
        // Both the app off the list and the client itself get null.
        assertNull(appKey(OTHER));
        assertNull(appKey(CLOUD));
    }

    @Test
    public void wrongSmsCodeIsAnSmsError() throws Exception {
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        await("sms 5200");
        String code = KmsServer.lastSmsCode();
        // Chooses a six-digit code that cannot equal the one the server issued.
        service.setSmsCode(code.equals("000000") ? "000001" : "000000", "com.heytap.cloud");
        await("sms 5202");
    }

    @Test
    public void reSendSmsCodeSendsANewCodeThatEnrols() throws Exception {
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        await("sms 5200");
        // The resend brings another SMS answer, and the newly issued code then enrols.
        service.reSendSmsCode();
        await("sms 5200");
        service.setSmsCode(KmsServer.lastSmsCode(), "com.heytap.cloud");
        await("sms 5201");
        await("instance 0 available");
    }

    @Test
    public void clearDataTwiceAndTheKeysComeBackFromTheServer() throws Exception {
        enrol("1111", "1");
        String key = awaitAppKey(APP);
        // Each clear answers 0 even when repeated. After a partial clear a plain request brings
        // the key back without an SMS step, while after a full clear the device must enrol again;
        // both times the same key comes from the server.
        assertEquals(0, service.clearPartialData());
        assertEquals(0, service.clearPartialData());
        assertNull(appKey(APP));
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        await("instance 0 available");
        assertEquals(key, awaitAppKey(APP));
        assertEquals(0, service.clearLocalData());
        assertEquals(0, service.clearLocalData());
        assertNull(appKey(APP));
        enrol("1111", "1");
        assertEquals(key, awaitAppKey(APP));
    }

    @SuppressWarnings("unchecked")
    private static String lskf2() throws Exception {
        // Reads the client's getLskf2Base64 value from the service's cacheMap through reflection.
        return ((Map<String, InitOsecKmsCach>) field(KmsDaemonService.class, "cacheMap").get(null)).get("com.heytap.cloud").getLskf2Base64();
    }

    /**
     * Runs of 16 or more Base64 characters, with optional padding, are checked as possibly encoded
     * content.
     */
    private static final Pattern BASE64_RUN = Pattern.compile("[A-Za-z0-9+/]{16,}=*");

    /** No log line holds the secret, as it is or inside a Base64 run (a serialized claim). */
    private static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(secret));
            for (Matcher run = BASE64_RUN.matcher(item.msg); run.find(); ) {
                try {
                    // ISO-8859-1 maps each decoded byte to one char, so binary content can still
                    // be searched; runs that aren't valid Base64 are skipped.
                    assertFalse(item.msg, new String(Base64.decode(run.group(), Base64.DEFAULT), StandardCharsets.ISO_8859_1).contains(secret));
                } catch (IllegalArgumentException notBase64) {
                }
            }
        }
    }

    @Test
    public void updateLskfKeepsTheCmkAndAppKeys() throws Exception {
        enrol("1111", "1");
        String key = awaitAppKey(APP);
        String oldLskf2 = lskf2();
        // Changes the LSKF from 1111 to 2222 for a 4-digit PIN.
        service.updateLskf("PIN", "0", "4", "1111", "2222", response);
        await("lskf 0");
        // The token, the lock-screen factors and the device's private key stay out of the log.
        for (String secret : new String[]{TOKEN, oldLskf2, lskf2(), SpUtils.getSkDae(Host.app())}) {
            // lskf2() is read before and after the update, so the old and the new value are both
            // checked.
            assertNotLogged(secret);
        }
        assertEquals(0, service.clearPartialData());
        // After a partial clear, the old LSKF at version 2 gets an error answer and the new one
        // gets the instance with the same app key.
        service.reqKmsInstance("1111", "2", SSOID, DEVICE, TOKEN);
        await("instance 5050");
        service.reqKmsInstance("2222", "2", SSOID, DEVICE, TOKEN);
        await("instance 0 available");
        assertEquals(key, awaitAppKey(APP));
        // 1111 is no longer the current LSKF, so this update answers with the same error code.
        service.updateLskf("PIN", "0", "4", "1111", "3333", response);
        await("lskf 5050");
    }

    @Test
    public void appKeyTheServerHasNotYetIsMadeUploadedAndThenServed() throws Exception {
        enrol("1111", "1");
        String key = awaitAppKey(APP);
        writeWhiteList(2, "com.example.app", "com.example.other");
        // A last time of 1 instead of a recent one lets the cached list be reloaded on the next
        // key request.
        field(LocalCacheManager.class, "sLastTime").set(null, 1L);
        // Not on the stored list yet: null, and the list and the new app's key are fetched (20 -> upload).
        String other = awaitAppKey(OTHER);
        assertNotNull(other);
        // The newly listed app gets its own key, and the first app's key is unchanged.
        assertNotEquals(key, other);
        assertEquals(key, appKey(APP));
    }

    @Test
    public void aServerDownAtDownloadCmkIsAnsweredAndTheNextRequestGetsTheKey() throws Exception {
        enrol("1111", "1");
        assertEquals(0, service.clearPartialData());
        // DownloadCMK now gets the HTML 503, and the request answers 1020 instead of waiting.
        proxy("DownloadCMK", null);
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        await("instance 1020");
        proxy.stop(0);
        // With the direct URL restored, the next request downloads the CMK and succeeds.
        System.setProperty("kms.server.url", KmsServer.url());
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        await("instance 0 available");
    }

    @Test
    public void aRefusedCallerDoesNotTakeOverAPendingEnrolment() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // AddDeviceInit is held at the proxy, so the client's enrolment stays pending while the
        // other app acts.
        proxy("AddDeviceInit", release);
        service.reqKmsInstance("1111", "1", SSOID, DEVICE, TOKEN);
        Host.callAs(APP);
        service.updateLskf("PIN", "0", "4", "1111", "2222", response);
        // As the white-listed app, updateLskf answers -1 at once.
        await("lskf -1");
        service.reSendSmsCode();
        service.setSmsCode("000000", "com.example.app");
        // An SMS code sent by the app under its own package answers 5002 and must not complete the
        // pending enrolment.
        await("sms 5002");
        Host.callAs(CLOUD);
        release.countDown();
        // Once released, the client still gets its SMS answer, so the pending request stayed the
        // client's.
        await("sms 5200");
    }
}
