// Stand-in for the vendor framework's clone-app ("multi-app") manager. No clone users unless configured:
// system property oplus.stub.multiapp.users = comma-separated clone user ids (e.g. "999"),
// oplus.stub.multiapp.packages = comma-separated cloned package names.
package com.oplus.multiapp;

import android.app.AppGlobals;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class OplusMultiAppManager {
    private static final OplusMultiAppManager INSTANCE = new OplusMultiAppManager();

    public static OplusMultiAppManager getInstance() {
        return INSTANCE;
    }

    private static List<String> list(String property) {
        List<String> result = new ArrayList<>();
        for (String s : SystemProperties.get(property, "").split(",")) {
            if (!TextUtils.isEmpty(s.trim())) {
                result.add(s.trim());
            }
        }
        return result;
    }

    public boolean isMultiAppUserId(int userId) {
        return list("oplus.stub.multiapp.users").contains(String.valueOf(userId));
    }

    public List<String> getMultiAppList(int type) {
        return list("oplus.stub.multiapp.packages");
    }

    /** Uids of the package's clones: its app id in each clone user. */
    public List<Integer> getMultiAppUids(String packageName) {
        List<Integer> uids = new ArrayList<>();
        if (!getMultiAppList(0).contains(packageName)) {
            return uids;
        }
        try {
            int appId = UserHandle.getAppId(AppGlobals.getInitialApplication().getPackageManager().getPackageUid(packageName, 0));
            for (String user : list("oplus.stub.multiapp.users")) {
                uids.add(Integer.parseInt(user) * 100000 + appId);
            }
        } catch (Exception e) {
            uids.clear();
        }
        return uids;
    }
}
