package com.heytap.openid;

import android.content.Intent;
import android.os.Bundle;

import com.heytap.openid.database.AppIdentifyInfo;
import com.heytap.openid.database.IdentifyDatabase;
import com.heytap.openid.database.IdentifyInfoDao;
import com.heytap.openid.host.DevServerCommands;
import com.heytap.openid.host.Host;
import com.heytap.openid.host.PackageCommands;
import com.heytap.openid.receiver.StdIDReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import devserver.DeveloperServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DuidTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Path apps;
    private DeveloperServer server;
    /**
     * Last uid handed out; app() pre-increments it, so the first app installed in a test gets
     * 10201 and the next 10202.
     */
    private int uid = 10200;

    @Before
    public void setUp() throws Exception {
        apps = folder.newFile("apps.json").toPath();
        // The list must start as "[]" because register splices new entries in just before the
        // closing bracket.
        Files.writeString(apps, "[]");
        server = DevServerCommands.start(apps);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Installs pkg, calls from it from now on, and, with a licence, registers it on the server. */
    private String app(String pkg, String licence) throws Exception {
        // Host.install returns the package's signature, which the tests pass back to getOpenId.
        // callAs makes the calls that follow come from this uid.
        String signature = Host.install(pkg, ++uid);
        Host.callAs(uid);
        if (licence != null) {
            register(pkg, licence);
        }
        return signature;
    }

    /** Adds pkg, with the appSign the app sends for it, to the server's data file. */
    private void register(String pkg, String licence) throws Exception {
        // The appSign comes from DevServerCommands.appSign, so it matches the value the app sends
        // for the package.
        String entry = String.format("{\"appPackage\":\"%s\",\"appSign\":\"%s\",\"licenseId\":\"%s\",\"expireIn\":3600}",
                pkg, DevServerCommands.appSign(pkg), licence);
        String list = Files.readString(apps);
        // Drops the closing ']' and adds a comma only if an entry is already there. "[]" (length
        // 2) becomes "[" + entry + "]", and "[{..}]" becomes "[{..}," + entry + "]".
        Files.writeString(apps, list.substring(0, list.length() - 1) + (list.length() > 2 ? "," : "") + entry + "]");
    }

    private static IdentifyInfoDao dao() {
        return IdentifyDatabase.getInstance(Host.app()).identifyInfoDao();
    }

    @Test
    public void knownAppGetsADuidAndTheSameOneFromTheCache() throws Exception {
        // The first request reaches the server once and returns 64 characters. The getDUID call
        // under "pkgName" then returns the same value with no second request.
        String signature = app("com.example.known", "LIC-A");
        String duid = Host.openId("com.example.known", signature, "DUID");
        assertEquals(64, duid.length());
        assertEquals(1, server.requests());
        Thread.sleep(1000); // the cache holds from the second after it was written (nowTime > createTime)
        Bundle extras = new Bundle();
        extras.putString("pkgName", "com.example.known");
        extras.putString("signature", signature);
        assertEquals(duid, Host.call(Host.STD_AUTHORITY, "getDUID", extras).getString("result"));
        assertEquals(1, server.requests());
    }

    @Test
    public void appsOfOneLicenceShareTheDuid() throws Exception {
        // LIC-B's two apps get one DUID, and LIC-C's app gets a different one.
        String first = Host.openId("com.example.one", app("com.example.one", "LIC-B"), "DUID");
        String second = Host.openId("com.example.two", app("com.example.two", "LIC-B"), "DUID");
        String other = Host.openId("com.example.three", app("com.example.three", "LIC-C"), "DUID");
        assertEquals(64, first.length());
        assertEquals(first, second);
        assertEquals(64, other.length());
        assertNotEquals(first, other);
    }

    @Test
    public void unknownAppGetsNothingAndIsHeldBack() throws Exception {
        String signature = app("com.example.unknown", null);
        // The unregistered app gets an empty answer after one server request.
        assertEquals("", Host.openId("com.example.unknown", signature, "DUID"));
        assertEquals(1, server.requests());
        register("com.example.unknown", "LIC-D");
        // Registering it now does not help at once: the call returns empty and makes no second
        // request.
        assertEquals("", Host.openId("com.example.unknown", signature, "DUID"));
        assertEquals(1, server.requests());
        // After 300 s on Robolectric's clock the app asks the server again and gets a DUID.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        assertEquals(64, Host.openId("com.example.unknown", signature, "DUID").length());
        assertEquals(2, server.requests());
    }

    @Test
    public void expiredEntryWithTheServerGoneFallsBackToTheStoredLicence() throws Exception {
        String signature = app("com.example.expired", "LIC-E");
        String duid = Host.openId("com.example.expired", signature, "DUID");
        AppIdentifyInfo info = Host.onBinderThread(() -> dao().getAppInfoByPackageName("com.example.expired"));
        // Moves createTime back by the cache validity plus one, so the row has just passed its
        // expiry.
        info.setCreateTime(info.getCreateTime() - info.getCacheValidity() - 1);
        Host.onBinderThread(() -> { dao().update(info); return null; });
        // With the server stopped, the expired row still yields the same DUID.
        server.stop();
        assertEquals(duid, Host.openId("com.example.expired", signature, "DUID"));
    }

    @Test
    public void uninstallDeletesTheAppRowAndUnsharedDeveloperRows() throws Exception {
        Host.openId("com.example.a", app("com.example.a", "LIC-F"), "DUID");
        Host.openId("com.example.b", app("com.example.b", "LIC-F"), "DUID");
        // Both apps sit under LIC-F. The uid extra of 10000 is not either app's uid.
        Host.broadcast(PackageCommands.removed(Intent.ACTION_PACKAGE_REMOVED, "com.example.a", 10000)
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertNotNull(Host.onBinderThread(() -> dao().getAppInfoByPackageName("com.example.a"))); // an update removes nothing
        Host.broadcast(PackageCommands.removed(Intent.ACTION_PACKAGE_REMOVED, "com.example.a", 10000));
        assertNull(Host.onBinderThread(() -> dao().getAppInfoByPackageName("com.example.a")));
        // One LIC-F developer row is left, for com.example.b.
        assertEquals(1, Host.onBinderThread(() -> dao().getALLDeveloperInfoByLicenceCode("LIC-F")).size());
        // The receiver's own removal action also deletes b's row, and with it the last LIC-F
        // developer row.
        Host.broadcast(PackageCommands.removed(StdIDReceiver.PACKAGE_REMOVED_RECEIVE, "com.example.b", 10000));
        assertNull(Host.onBinderThread(() -> dao().getAppInfoByPackageName("com.example.b")));
        assertEquals(0, Host.onBinderThread(() -> dao().getALLDeveloperInfoByLicenceCode("LIC-F")).size());
    }
}
