package com.heytap.openid.host;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.heytap.openid.OpenIDApplication;
import com.heytap.openid.oaidcontrolled.util.ThreadUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's OAID commands (OAIDStatusProvider as the Settings app, the market and client apps call it):
 *   oaid-on             anywhere in the start's commands: the host's device is OAID-controlled from boot (see Device);
 *                       the command itself reports the app's policy
 *   grant PERMISSION..  the caller holds these permissions (Robolectric checks a calling permission against the
 *                       grants of the app's process, so a grant lasts for the rest of the session)
 *   as PKG              later oaid calls come from PKG (ContentProvider.getCallingPackage), with its uid if
 *                       installed, else with the last client's uid
 *   oaid METHOD [K=V K:int=V K:bool=V ..]
 *                       OAIDStatusProvider.call from the caller (or the client), from a binder thread, as a device
 *                       calls a provider; K=V puts a string, K:int=V an int, K:bool=V a boolean; then waits until
 *                       the app's background writes are done
 */
public final class OaidCommands implements StartSession.Commands {
    static final String SETTINGS_PACKAGE = "com.android.settings";
    static final String OAID_MAIN = "oplus.intent.action.settings.OAID_MAIN";

    private final StartSession session;
    private String caller;
    private int callerUid;

    OaidCommands(StartSession session) {
        this.session = session;
    }

    @Override
    public String run(String command, List<String> params) throws Exception {
        switch (command) {
            case "oaid-on":
                return "OAID control " + (OpenIDApplication.isSupporOAIDControlled() ? "on" : "off");
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(params.toArray(new String[0]));
                return "granted " + params;
            case "as":
                caller = params.get(0);
                try {
                    callerUid = Host.app().getPackageManager().getPackageUid(caller, 0);
                } catch (Exception e) {
                    callerUid = session.uid;
                }
                return "caller " + caller + " uid " + callerUid;
            case "oaid":
                Host.callAs(caller != null ? callerUid : session.uid);
                return StartSession.show(call(caller != null ? caller : session.client, params.get(0), StartSession.extras(params)));
            default:
                return null;
        }
    }

    /** OAIDStatusProvider.call(method, extras) from callerPackage, on a binder thread; waits for the app's queued work. */
    public static Bundle call(String callerPackage, String method, Bundle extras) throws Exception {
        ContentProviderClient client = Host.app().getContentResolver().acquireContentProviderClient(Host.OAID_AUTHORITY);
        ContentProvider provider = client.getLocalContentProvider();
        shadowOf(provider).setCallingPackage(callerPackage);
        try {
            return Host.onBinderThread(() -> provider.call(method, null, extras));
        } finally {
            client.close();
            settle();
        }
    }

    /** Waits until the app's single background queue has run what was queued so far. */
    public static void settle() throws Exception {
        ThreadUtils.getSingleTask().submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The host's OAID-controlled device: its Settings app (com.android.settings) has the activity for
     * oplus.intent.action.settings.OAID_MAIN, there from boot, so before the app's providers and
     * OpenIDApplication.onCreate compute the policy (fixed per process). Robolectric runs this plugin
     * (META-INF/services) at the start of each test's set-up, before it creates the app. The device is
     * OAID-controlled for the start when its commands hold oaid-on, and for a test class marked
     * {@code @Config(instrumentedPackages = "com.android.settings")}: that also gives such classes a
     * Robolectric sandbox of their own, so the app's per-process state never mixes with other tests'.
     */
    public static final class Device implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            Config config = ConfigurationRegistry.get(Config.class);
            boolean on = Arrays.asList(config.instrumentedPackages()).contains(SETTINGS_PACKAGE)
                    || Arrays.asList(System.getProperty(StartSession.ARGS, "").split("\\s*[;\\n]\\s*")).contains("oaid-on");
            if (!on) {
                return;
            }
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = SETTINGS_PACKAGE;
            info.activityInfo.name = SETTINGS_PACKAGE + ".OaidSettingsActivity";
            info.activityInfo.exported = true;
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = SETTINGS_PACKAGE;
            // The package manager's state is static in Robolectric and the app's context does not exist yet.
            new ShadowApplicationPackageManager().addResolveInfoForIntent(new Intent(OAID_MAIN).setPackage(SETTINGS_PACKAGE), info);
        }
    }
}
