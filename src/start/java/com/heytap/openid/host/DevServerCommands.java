package com.heytap.openid.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import com.heytap.openid.util.AppUtils;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import devserver.DeveloperServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's commands for the DUID (developer server) part:
 *   devserver FILE   start the developer server stand-in on 127.0.0.1 answering from FILE (JSON list of
 *                    {appPackage, appSign, licenseId, expireIn}), point openid.api.host at it, bring the device
 *                    online, and print the client's appSign
 *   appsign [PKG]    the appSign (licence-code input) the app sends for PKG, by default the client
 */
public final class DevServerCommands implements StartSession.Commands {
    /** The system property ApiUtil.getHost() reads. */
    public static final String HOST_PROPERTY = "openid.api.host";

    private final StartSession session;
    private DeveloperServer server;

    public DevServerCommands(StartSession session) {
        this.session = session;
    }

    @Override
    public String run(String command, List<String> params) throws Exception {
        switch (command) {
            case "devserver":
                if (server != null) {
                    server.stop();
                }
                server = start(Paths.get(params.get(0)));
                return "developer server " + server.url() + " apps from " + params.get(0) + "; " + session.client + " appSign " + appSign(session.client);
            case "appsign":
                String pkg = params.isEmpty() ? session.client : params.get(0);
                return pkg + " appSign " + appSign(pkg);
            default:
                return null;
        }
    }

    /** Starts the stand-in, points the app at it and brings the device online. */
    public static DeveloperServer start(Path dataFile) throws Exception {
        DeveloperServer server = DeveloperServer.start(dataFile);
        System.setProperty(HOST_PROPERTY, server.url());
        online();
        return server;
    }

    /** As on a set-up device with a network: INTERNET capability on the active network, user setup complete. */
    public static void online() {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        Settings.Secure.putInt(Host.app().getContentResolver(), "user_setup_complete", 1);
    }

    /** The appSign the app sends for pkg: the data file's appSign for it. */
    public static String appSign(String pkg) {
        return AppUtils.getSignFormPackageWithMD5(Host.app(), pkg);
    }
}
