// Stand-in for the device framework's com.android.id.impl.IdProviderImpl (vendor boot classpath).
// IDs (64 uppercase hex) are made at random and kept in memory per type and package, using only
// context.getPackageName() (callers pass bean.FakeContext). checkGetGUID/checkGetAPID answer from the
// host's Java system properties idprovider.guid.allowed / idprovider.apid.allowed (comma-separated package
// names; Android's system properties would hold 91 bytes, a few packages, at most).
package com.android.id.impl;

import android.app.Activity;
import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdProviderImpl {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public IdProviderImpl() {
    }

    public String getOpenid(Context context, String type) {
        if (!Arrays.asList("GUID", "OUID", "AUID", "APID").contains(type)) {
            return "";
        }
        return IDS.computeIfAbsent(type + ":" + context.getPackageName(), k -> {
            byte[] b = new byte[32];
            RANDOM.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        });
    }

    public String getGUID(Context context) {
        return getOpenid(context, "GUID");
    }

    public String getOUID(Context context) {
        return getOpenid(context, "OUID");
    }

    public String getAUID(Context context) {
        return getOpenid(context, "AUID");
    }

    public boolean checkGetGUID(Context context) {
        return allowed("idprovider.guid.allowed", context.getPackageName());
    }

    public boolean checkGetAPID(Context context) {
        return allowed("idprovider.apid.allowed", context.getPackageName());
    }

    /** The framework's OAID permission request; this stand-in shows nothing. */
    public void requestOAIDPermission(Activity activity, int requestCode) {
    }

    private static boolean allowed(String property, String packageName) {
        return Arrays.asList(System.getProperty(property, "").split(",")).contains(packageName);
    }
}
