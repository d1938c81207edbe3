/*
 * Runs a ChkSdk check and then a collection on a background thread, but only once the device has
 * more than 30 minutes of uptime.
 */
package com.heytap.openid.util;

import android.content.Context;
import android.os.SystemClock;

import com.oplus.srp.envchk.ChkSdk;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StdSpHelper {
    /**
     * At most one worker thread and one queued task; a task submitted while both are taken is
     * silently dropped, and an idle thread ends after 60 seconds.
     */
    private static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1,
            60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardPolicy());

    public static void startStdSp(Context context) {
        long startUpTime = SystemClock.uptimeMillis();
        // 30 * 60 * 1000 = 1,800,000 ms; uptimeMillis leaves out deep sleep, so this counts awake
        // time since boot.
        if (startUpTime > 30 * 60 * 1000) {
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChkSdk.check(context);
                        ChkSdk.triggerCollect(context);
                    } catch (Exception e) {
                        LogUtils.e(3136);
                    }
                }
            });
        }
    }
}
