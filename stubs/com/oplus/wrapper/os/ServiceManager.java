// Stand-in for the vendor wrapper around the hidden android.os.ServiceManager: looks the service up there.
package com.oplus.wrapper.os;

import android.os.IBinder;

public class ServiceManager {
    public static IBinder getService(String name) {
        return android.os.ServiceManager.getService(name);
    }
}
