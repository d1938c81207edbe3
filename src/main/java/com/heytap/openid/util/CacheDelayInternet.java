/*
 * Per-package backoff gate for network requests. Each package maps to a CacheTime holding the
 * uptime second of its last update and a delay in seconds. canConnectInternet allows a request
 * when no entry exists or the delay has elapsed. updateData grows the delay after a failed
 * connection, resets it to the default after a good response, and restarts the clock either way;
 * remove clears the entry so the next check passes.
 */
package com.heytap.openid.util;

import android.os.SystemClock;

import com.heytap.openid.IdentifyConstants;

import java.util.concurrent.ConcurrentHashMap;

public class CacheDelayInternet {
    private static CacheDelayInternet instance;
    private ConcurrentHashMap<String, CacheTime> cache = new ConcurrentHashMap<>();

    private CacheDelayInternet() {
    }

    public static CacheDelayInternet getInstance() {
        if (instance == null) {
            instance = new CacheDelayInternet();
        }
        return instance;
    }

    public boolean canConnectInternet(String packageName) {
        CacheTime cacheTime = this.cache.get(packageName);
        if (cacheTime == null) {
            return true;
        }
        if (cacheTime.canConnectInternet()) {
            return true;
        }
        LogUtils.i(packageName + ":3005:" + cacheTime.msg);
        return false;
    }

    public void remove(String packageName) {
        if (this.cache.get(packageName) != null) {
            this.cache.remove(packageName);
        }
    }

    public void updateData(String packageName, int retStatus, String msg) {
        if (retStatus == IdentifyConstants.Cache.CONNECT_FAIL) {
            if (this.cache.get(packageName) != null) {
                CacheTime cacheTime = this.cache.get(packageName);
                // An existing delay below MAX_CACHE is multiplied by MULTIPLE (d becomes d ×
                // MULTIPLE), so it can overshoot MAX_CACHE once. A delay at or above MAX_CACHE is
                // set to MIN_CACHE only if it equals DEFAULT_CACHE_SECONDS; otherwise it stays.
                if (cacheTime.delayTime < IdentifyConstants.Cache.MAX_CACHE) {
                    cacheTime.delayTime *= IdentifyConstants.Cache.MULTIPLE;
                } else if (cacheTime.delayTime == IdentifyConstants.Cache.DEFAULT_CACHE_SECONDS) {
                    cacheTime.delayTime = IdentifyConstants.Cache.MIN_CACHE;
                } else {
                    LogUtils.d("3150");
                }
                cacheTime.msg = msg;
                // Refreshing the timestamp makes the new delay count from this failure.
                cacheTime.currentTime = SystemClock.uptimeMillis() / 1000;
                return;
            }
            // The first failure for a package starts at MIN_CACHE.
            this.cache.put(packageName, new CacheTime(IdentifyConstants.Cache.MIN_CACHE, msg));
        } else if (retStatus == IdentifyConstants.Cache.RESPONSE_OK) {
            if (this.cache.get(packageName) != null) {
                CacheTime cacheTime = this.cache.get(packageName);
                cacheTime.delayTime = IdentifyConstants.Cache.DEFAULT_CACHE_SECONDS;
                cacheTime.msg = msg;
                cacheTime.currentTime = SystemClock.uptimeMillis() / 1000;
                return;
            }
            this.cache.put(packageName, new CacheTime(IdentifyConstants.Cache.DEFAULT_CACHE_SECONDS, msg));
        } else {
            LogUtils.d("3151");
        }
    }

    public class CacheTime {
        private long currentTime;
        private int delayTime;
        private String msg;

        public CacheTime(int delayTime, String msg) {
            this.delayTime = delayTime;
            this.currentTime = SystemClock.uptimeMillis() / 1000;
            this.msg = msg;
        }

        public boolean canConnectInternet() {
            // Seconds come from uptimeMillis, which stops during deep sleep. For example, an entry
            // stamped at 100 with delay 30 allows connecting from uptime second 130.
            return SystemClock.uptimeMillis() / 1000 >= this.delayTime + this.currentTime;
        }
    }
}
