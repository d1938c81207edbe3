/*
 * Checks through ConnectivityManager whether the active network offers internet capability.
 */
package com.heytap.openid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkCapabilities yields null when there is no active network, and the final check
        // turns that into false; the capabilities are logged only in debug mode.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (LogUtils.isDebug()) {
            LogUtils.d("4028:" + networkCapabilities);
        }
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static boolean isNetworkConnectedP(ConnectivityManager manager) {
        NetworkInfo info = manager.getActiveNetworkInfo();
        // NetworkInfo-based check: true only if an active network exists and reports itself
        // connected.
        return info != null && info.isConnected();
    }
}
