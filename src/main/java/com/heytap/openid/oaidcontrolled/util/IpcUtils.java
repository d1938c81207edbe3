/*
 * Makes one content-provider call through an unstable provider client and returns the result
 * Bundle. It returns null when no provider answers the Uri, when the call throws, or when the
 * provider returns nothing.
 */
package com.heytap.openid.oaidcontrolled.util;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.heytap.openid.util.LogUtils;

public class IpcUtils {
    public static Bundle contentProviderCall(Context context, Uri uri, String method, String arg, Bundle extras) {
        ContentProviderClient contentProviderClient = null;
        Bundle result = null;
        try {
            // Returning null here skips the try, but the finally block still runs with a null
            // client, so nothing is closed.
            contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (contentProviderClient == null) {
                LogUtils.e(-1002);
                return null;
            }
            result = contentProviderClient.call(method, arg, extras);
            if (result == null) {
                LogUtils.e(-1003);
            }
        } catch (Exception e) {
            LogUtils.e(-1003);
        } finally {
            // The client is closed on every path, including after an exception from call().
            if (contentProviderClient != null) {
                contentProviderClient.close();
            }
        }
        return result;
    }
}
