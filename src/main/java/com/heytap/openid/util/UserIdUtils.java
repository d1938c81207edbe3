package com.heytap.openid.util;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;

public class UserIdUtils {
    /**
     * True when the uid's app id is the system uid (1000) in any user.
     */
    public static boolean isSystemUidApp(int uid) {
        return UserHandle.getAppId(uid) == Process.SYSTEM_UID;
    }

    /**
     * The foreground user, so DUIDs are made per foreground user. -1 when it cannot be read.
     */
    public static int getCurrentUserId(Context context) {
        return FrameworkApiUtils.getCurrentUser();
    }
}
