/*
 * Checks that the KMS daemon refuses a caller that fails its caller check, and that no refused
 * call reaches the network or stores data. Setup starts a local HTTP server that only counts
 * requests, points the service at it and binds as that caller's uid. Callback answers are
 * collected as strings. Refused calls either answer -1 directly or produce nothing at all.
 */
package com.heytap.osec.kms;

import android.os.Looper;

import com.heytap.openid.host.Host;
import com.heytap.openid.host.KmsCommands;
import com.heytap.osec.kms.utils.KmsDataDetectionUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** KmsDaemonService with the caller check as it is: a caller that is not com.heytap.cloud with its signature is refused. */
@RunWith(RobolectricTestRunner.class)
public class KmsDaemonServiceTest {
    private static final int UID = 10150;
    /**
     * Counts each request the local server receives; every test expects it to stay 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Callback answers as "kind code" strings, in arrival order.
     */
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private IKmsDaemonService service;

    private final IKmsCallback.Stub callback = new IKmsCallback.Stub() {
        @Override
        public void onReqKmsInstanceResponse(OsecKeyStore keyStore) {
            answers.add("instance " + keyStore.getErrorCode());
        }

        @Override
        public void onSmsCodeResponse(AidlResponse response) {
            answers.add("sms " + response.getErrorCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        // A server that only counts: nothing of a refused call may reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 picks a free port; any request gets a 500 with no body.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // Set before binding, so any request the service makes lands on the counting server.
        System.setProperty("kms.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/omkms");
        // Even the trusted package name is refused when its signature is not the trusted one.
        Host.install("com.heytap.cloud", UID);
        Host.callAs(UID);
        service = KmsCommands.bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void unknownCallerIsRefused() throws Exception {
        // Both register and unregister answer -1 for this caller.
        assertEquals(-1, service.registerCallBack(callback));
        assertEquals(-1, service.unregisterCallBack(callback));
        service.reqKmsInstance("123456", "1", "ssoid1", "device1", "token1");
        assertEquals(-1, service.clearLocalData());
        assertEquals(-1, service.clearPartialData());
        service.reSendSmsCode();
        // updateLskf is the refused call that answers through its own response object, and it does
        // so before the call returns, so its -1 is taken straight away.
        service.updateLskf("PIN", "0", "4", "1111", "2222", new IKmsResponse.Stub() {
            @Override
            public void onResponse(AidlResponse response) {
                answers.add("lskf " + response.getErrorCode());
            }
        });
        assertEquals("lskf -1", answers.remove(0));
        // The sleep and looper idle give any work a refused call might have queued a chance to run
        // before the counter, the answers and stored data are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.get());
        assertTrue(answers.isEmpty());
        assertFalse(KmsDataDetectionUtil.isExistsType1Data(Host.app()));
    }

    @Test
    public void getAppKeyBeforeEnrolmentAnswersNull() throws Exception {
        // Before enrolment getAppKey answers null, with or without an account id, and sends
        // nothing.
        assertNull(service.getAppKey("ssoid1", "device1", "token1"));
        assertNull(service.getAppKey("", "device1", "token1"));
        assertEquals(0, requests.get());
    }

    @Test
    public void setSmsCodeWithoutRequestIsRefused() throws Exception {
        // An SMS code with no request pending sends no request.
        service.setSmsCode("123456", "com.heytap.cloud");
        assertEquals(0, requests.get());
    }
}
