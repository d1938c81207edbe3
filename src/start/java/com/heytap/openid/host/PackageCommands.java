package com.heytap.openid.host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start's commands for the system's package broadcasts, delivered as a device does (Host.broadcast):
 *   uninstall PKG [USERID]  PKG leaves the package manager and the app gets android.intent.action.PACKAGE_REMOVED and
 *                           oplus.intent.action.PACKAGE_REMOVED (data package:PKG, EXTRA_UID); with a USERID other than
 *                           0, a clone's removal: PKG stays installed for user 0 and the app gets
 *                           oplus.intent.action.MULTI_APP_PACKAGE_REMOVED with the clone's uid
 *   clear PKG               android.intent.action.PACKAGE_DATA_CLEARED for PKG
 * The reply names the receivers and services that ran, and the lines the app logged meanwhile ("!! ...").
 */
public final class PackageCommands implements StartSession.Commands {
    @Override
    public String run(String command, List<String> params) throws Exception {
        if (!"uninstall".equals(command) && !"clear".equals(command)) {
            return null;
        }
        String pkg = params.get(0);
        int uid;
        try {
            uid = Host.app().getPackageManager().getPackageUid(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return pkg + " is not installed";
        }
        int logged = ShadowLog.getLogs().size();
        if ("clear".equals(command)) {
            return Host.broadcast(removed(Intent.ACTION_PACKAGE_DATA_CLEARED, pkg, uid)) + logs(logged);
        }
        int userId = params.size() > 1 ? Integer.parseInt(params.get(1)) : 0;
        if (userId != 0) {
            return Host.broadcast(removed("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED", pkg, userId * 100000 + uid % 100000)) + logs(logged);
        }
        Host.uninstall(pkg, uid);
        return Host.broadcast(removed(Intent.ACTION_PACKAGE_REMOVED, pkg, uid)) + "\n"
                + Host.broadcast(removed("oplus.intent.action.PACKAGE_REMOVED", pkg, uid)) + logs(logged);
    }

    /** The system's broadcast for pkg: data package:PKG and the app's uid. */
    public static Intent removed(String action, String pkg, int uid) {
        return new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, uid);
    }

    /** The lines the app (tag OpenID) logged from the logged-th line on. */
    private static String logs(int logged) {
        StringBuilder out = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            if ("OpenID".equals(logs.get(logged).tag) && logs.get(logged).type >= Log.INFO) {
                out.append("\n!! ").append(logs.get(logged).msg);
            }
        }
        return out.toString();
    }
}
