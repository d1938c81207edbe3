// Stand-in for the vendor framework's app access control (hidden / locked apps). The apps of a type in a
// user come from the system property oplus.stub.acl.<type>.<userId>, comma-separated "package[:value]"
// (value defaults to 1). USER_CURRENT resolves to the foreground user.
package com.oplus.app;

import android.app.ActivityManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class OPlusAccessControlManager {
    public static final int USER_CURRENT;
    private static final OPlusAccessControlManager INSTANCE = new OPlusAccessControlManager();

    static {
        USER_CURRENT = -2;
    }

    public static OPlusAccessControlManager getInstance() {
        return INSTANCE;
    }

    public Map<String, Integer> getAccessControlAppsInfo(String type, int userId) {
        int user = userId == USER_CURRENT ? ActivityManager.getCurrentUser() : userId;
        Map<String, Integer> apps = new HashMap<>();
        for (String entry : SystemProperties.get("oplus.stub.acl." + type + "." + user, "").split(",")) {
            String[] kv = entry.trim().split(":");
            if (!TextUtils.isEmpty(kv[0])) {
                apps.put(kv[0], kv.length > 1 ? Integer.parseInt(kv[1]) : 1);
            }
        }
        return apps;
    }
}
