package com.heytap.openid.host;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.heytap.osec.kms.AidlResponse;
import com.heytap.osec.kms.IKmsCallback;
import com.heytap.osec.kms.IKmsDaemonService;
import com.heytap.osec.kms.IKmsResponse;
import com.heytap.osec.kms.OsecKeyStore;
import com.heytap.osec.kms.service.KmsDaemonService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kmsstub.keystore.AndroidKeyStoreProvider;
import kmsstub.server.KmsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's commands for the KMS part (KmsDaemonService), called from the current client:
 *   kms-server FILE     start the KMS server stand-in on 127.0.0.1 with the white list FILE, point kms.server.url at it
 *   kms-sms             the SMS code the stand-in last "sent"
 *   kms METHOD ARGS..   call IKmsDaemonService.METHOD: registerCallBack, unregisterCallBack (the session's printing
 *                       callback), reqKmsInstance LSKF VERSION SSOID DEVICEID TOKEN, setSmsCode CODE|sms [PKG],
 *                       reSendSmsCode, getAppKey SSOID DEVICEID TOKEN, clearLocalData, clearPartialData,
 *                       updateLskf TYPE COMPLEXITY LENGTH OLDPIN NEWPIN (a printing IKmsResponse)
 *   kms-wait [SECONDS]  let callbacks come in (default 10 s, ends 2 s after the last one) and print them
 * Callbacks are printed as they arrive, "<< onReqKmsInstanceResponse {...}", and the daemon's logged errors as "!! ...".
 */
public final class KmsCommands implements StartSession.Commands {
    private final StartSession session;
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private IKmsDaemonService service;
    private int logged;

    private final IKmsCallback.Stub callback = new IKmsCallback.Stub() {
        @Override
        public void onReqKmsInstanceResponse(OsecKeyStore keyStore) {
            answers.add("onReqKmsInstanceResponse " + show(keyStore));
        }

        @Override
        public void onSmsCodeResponse(AidlResponse response) {
            answers.add("onSmsCodeResponse " + show(response));
        }
    };

    private final IKmsResponse.Stub response = new IKmsResponse.Stub() {
        @Override
        public void onResponse(AidlResponse aidlResponse) {
            answers.add("onResponse " + show(aidlResponse));
        }
    };

    public KmsCommands(StartSession session) {
        this.session = session;
    }

    /** The host set-up for KMS: the device's AndroidKeyStore provider. */
    public static void setUp() {
        AndroidKeyStoreProvider.install();
    }

    /** Creates KmsDaemonService and binds it, as a client's bindService would. */
    public static IKmsDaemonService bind() {
        setUp();
        Intent intent = new Intent().setClassName(Host.app(), KmsDaemonService.class.getName());
        KmsDaemonService daemon = Robolectric.buildService(KmsDaemonService.class, intent).create().get();
        return IKmsDaemonService.Stub.asInterface(daemon.onBind(intent));
    }

    /** Starts the KMS server stand-in with the white list file and points the app at it; online as for the devserver. */
    public static String startServer(File whiteList) throws Exception {
        String url = KmsServer.start(whiteList);
        System.setProperty("kms.server.url", url);
        DevServerCommands.online();
        return url;
    }

    @Override
    public String run(String command, List<String> p) throws Exception {
        switch (command) {
            case "kms-server":
                return "KMS server " + startServer(new File(p.get(0))) + " white list " + p.get(0);
            case "kms-sms":
                return "SMS code " + KmsServer.lastSmsCode();
            case "kms-wait":
                return await(p.isEmpty() ? 10 : Integer.parseInt(p.get(0)));
            case "kms":
                break;
            default:
                return null;
        }
        if (service == null) {
            service = bind();
        }
        Host.callAs(session.uid);
        try {
            return call(p.get(0), p);
        } catch (RuntimeException e) {
            return p.get(0) + " threw " + e + flush();
        }
    }

    private String call(String m, List<String> p) throws Exception {
        switch (m) {
            case "registerCallBack":
                return m + " -> " + service.registerCallBack(callback) + flush();
            case "unregisterCallBack":
                return m + " -> " + service.unregisterCallBack(callback) + flush();
            case "reqKmsInstance":
                service.reqKmsInstance(p.get(1), p.get(2), p.get(3), p.get(4), p.get(5));
                return m + " called" + flush();
            case "setSmsCode":
                String code = "sms".equals(p.get(1)) ? KmsServer.lastSmsCode() : p.get(1);
                service.setSmsCode(code, p.size() > 2 ? p.get(2) : session.client);
                return m + " " + code + " called" + flush();
            case "reSendSmsCode":
                service.reSendSmsCode();
                return m + " called" + flush();
            case "getAppKey":
                return m + " -> " + service.getAppKey(p.get(1), p.get(2), p.get(3)) + flush();
            case "clearLocalData":
                return m + " -> " + service.clearLocalData() + flush();
            case "clearPartialData":
                return m + " -> " + service.clearPartialData() + flush();
            case "updateLskf":
                service.updateLskf(p.get(1), p.get(2), p.get(3), p.get(4), p.get(5), response);
                return m + " called" + flush();
            default:
                return "unknown kms method " + m;
        }
    }

    /** Runs the main looper and prints callbacks until none came for 2 s or seconds have passed. */
    private String await(int seconds) throws InterruptedException {
        StringBuilder out = new StringBuilder("waited");
        long end = System.currentTimeMillis() + seconds * 1000L;
        long quiet = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            shadowOf(Looper.getMainLooper()).idle();
            String answer = answers.poll(100, TimeUnit.MILLISECONDS);
            if (answer != null) {
                out.append("\n<< ").append(answer);
                quiet = System.currentTimeMillis() + 2000;
            }
        }
        return out.toString();
    }

    /** The callbacks that came in, and the errors the daemon logged (a refusal that has no callback to go to). */
    private String flush() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        for (String answer; (answer = answers.poll()) != null; ) {
            out.append("\n<< ").append(answer);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            if (logs.get(logged).type == Log.ERROR && logs.get(logged).tag.startsWith("Kms")) {
                out.append("\n!! ").append(logs.get(logged).tag).append(": ").append(logs.get(logged).msg);
            }
        }
        return out.toString();
    }

    public static String show(OsecKeyStore k) {
        return k == null ? "null" : "{errorCode=" + k.getErrorCode() + ", available=" + k.isAvailable()
                + ", keySize=" + k.getKeySize() + ", errorMessage=" + k.getErrorMessage() + "}";
    }

    public static String show(AidlResponse r) {
        return r == null ? "null" : "{errorCode=" + r.getErrorCode() + ", erroMessage=" + r.getErroMessage()
                + ", requestId=" + r.getRequestId() + "}";
    }
}
