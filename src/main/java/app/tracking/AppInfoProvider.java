/*
 * Reads the current app's package name, version name and label from PackageManager into an AppInfo
 * when constructed, falling back to the shared EMPTY instance if the package lookup fails.
 * getAppInfo repeats the load on each call while that fallback is held and keeps the first real
 * result. CACHE is a static map that the code here never reads or writes.
 */
package app.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;

public final class AppInfoProvider {
    public final Context context;
    public AppInfo appInfo;
    public static final HashMap<String, AppInfoProvider> CACHE = new HashMap<>();

    public AppInfoProvider(Context context) {
        this.context = context;
        this.appInfo = loadAppInfo(context);
    }

    public static AppInfo loadAppInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged; packageInfo stays null and the EMPTY branch below
            // runs.
            Log.w("OplusTrack-OTrackContext", "createDefaultConfig PackageManager.NameNotFoundException.");
        }

        if (packageInfo != null) {
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            AppInfo info = new AppInfo();
            info.packageName = packageName;
            info.versionName = versionName;
            info.appLabel = label;
            return info;
        }
        // loadAppInfo therefore never returns null, and getAppInfo relies on this exact instance
        // to know a retry is due.
        return AppInfo.EMPTY;
    }

    public final AppInfo getAppInfo() {
        // AppInfo does not override equals, so this is an identity check. Loading is retried only
        // while the previous attempt returned EMPTY.
        if (AppInfo.EMPTY.equals(this.appInfo)) {
            this.appInfo = loadAppInfo(this.context);
        }
        return this.appInfo;
    }
}
