// Stand-in for the vendor framework's build information. VERSION.SDK_VERSION is read from the system
// property oplus.stub.sdk_version (default 0); it is deliberately not a compile-time constant.
package com.oplus.os;

import android.os.SystemProperties;

public class OplusBuild {
    public static class VERSION {
        public static final int SDK_VERSION = SystemProperties.getInt("oplus.stub.sdk_version", 0);
    }
}
