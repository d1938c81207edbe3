package com.heytap.openid.host;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.heytap.openid.IOpenID;
import com.heytap.openid.IdentifyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device, for the start and the tests: it installs client apps in the package manager,
 * each with a signing certificate of its own, and plays a client calling the app's services and providers.
 */
public final class Host {
    public static final String ACTION = "action.com.heytap.openid.OPEN_ID_SERVICE";
    public static final String STD_AUTHORITY = "com.heytap.openid.StdProvider";
    public static final String OAID_AUTHORITY = "com.heytap.openid.oaidcontrolled.OAIDStatusProvider";

    private Host() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs pkg under uid with a certificate of its own (the same one on every run) and returns its signature argument. */
    public static String install(String pkg, int uid) throws Exception {
        byte[] cert = certificate(pkg);
        Signature signature = new Signature(cert);
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadowSigningInfo = Shadow.extract(signingInfo);
        shadowSigningInfo.setSignatures(new Signature[]{signature});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.signatures = new Signature[]{signature};
        info.signingInfo = signingInfo;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setPackagesForUid(uid, pkg);
        return sha1(cert);
    }

    /** The signature argument AppUtils.checkSignatureSHA expects: lowercase hex SHA-1 of the certificate. */
    public static String sha1(byte[] cert) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] certificate(String pkg) throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        random.setSeed(pkg.getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(1024, random);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + pkg);
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(pkg.hashCode() & 0x7fffffff),
                new Date(1577836800000L), new Date(2524608000000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keyPair.getPrivate()))
                .getEncoded();
    }

    /** The signature argument of an installed pkg, from its certificate in the package manager. */
    public static String signature(String pkg) throws Exception {
        return sha1(app().getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
    }

    /** pkg leaves the package manager, as an uninstall takes it away (the broadcasts are sent apart). */
    public static void uninstall(String pkg, int uid) {
        shadowOf(app().getPackageManager()).removePackage(pkg);
        shadowOf(app().getPackageManager()).setPackagesForUid(uid);
    }

    /**
     * Puts pkg on the framework's GUID and APID lists, as a device whose framework lets the app have them. The
     * lists are Java system properties, which have no bound (Android's system properties hold 91 bytes at most).
     */
    public static void allowIds(String pkg) {
        for (String key : new String[]{"idprovider.guid.allowed", "idprovider.apid.allowed"}) {
            String list = System.getProperty(key, "");
            if (!Arrays.asList(list.split(",")).contains(pkg)) {
                System.setProperty(key, list + "," + pkg);
            }
        }
    }

    /**
     * Sends intent as the system does: sendBroadcast to the receivers the manifest declares, then runs each service
     * they started as Android runs an IntentService (onHandleIntent on the service's worker thread), and waits for the
     * app's queued work. Answers what ran: "action -> Receiver -> Service".
     */
    public static String broadcast(Intent intent) throws Exception {
        Application app = (Application) app();
        StringBuilder ran = new StringBuilder(intent.getAction());
        // Robolectric registers the manifest's receivers with their actions alone; a device matches their whole
        // filter, the data scheme too, so each registered receiver gets the filter that the manifest declares.
        for (ResolveInfo declared : app.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_RESOLVED_FILTER)) {
            for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                if (registered.broadcastReceiver.getClass().getName().equals(declared.activityInfo.name)) {
                    registered.intentFilter = declared.filter;
                }
            }
            ran.append(" -> ").append(declared.activityInfo.name.substring(declared.activityInfo.name.lastIndexOf('.') + 1));
        }
        shadowOf(app).clearStartedServices();
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric prints each broadcast's matches there
        try {
            app.sendBroadcast(intent);
        } finally {
            System.setErr(err);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            ServiceController<? extends IntentService> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
            shadowOf(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).idle();
            service.destroy();
            ran.append(" -> ").append(type.getSimpleName());
        }
        OaidCommands.settle();
        return ran.toString();
    }

    /** Makes the next calls come from uid, as a binder call from that app would. */
    public static void callAs(int uid) {
        ShadowBinder.setCallingUid(uid);
    }

    /** Binds IdentifyService with its action and calls getOpenId on a binder thread. */
    public static String openId(String pkg, String signature, String type) throws Exception {
        Intent intent = new Intent(ACTION).setPackage(app().getPackageName());
        IdentifyService service = Robolectric.buildService(IdentifyService.class, intent).create().get();
        IOpenID openID = IOpenID.Stub.asInterface(service.onBind(intent));
        return onBinderThread(() -> openID.getOpenId(pkg, signature, type));
    }

    /** call(method, extras) on the provider of the authority, on a binder thread. */
    public static Bundle call(String authority, String method, Bundle extras) throws Exception {
        return onBinderThread(() -> app().getContentResolver().call(Uri.parse("content://" + authority), method, null, extras));
    }

    /** Runs call as an incoming binder call runs on a device: off the main thread, which may not use the databases. */
    public static <T> T onBinderThread(Callable<T> call) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            thread.shutdown();
        }
    }
}
