package app.tracking;

import a0.g_2;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.emoji2.text.j_2;
import androidx.emoji2.text.r_2;

import e.i_2;

import i.u_2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

import o1.d_2;
import o1.e_2;
import o1.h_2;

import org.json.JSONArray;

public abstract class Tracker {
    public static final e_2 FIRE_WALL_2;

    static {
        Pattern.compile("^[a-zA-Z0-9\\_\\-]{1,64}$");
        d_2 config = new d_2();
        FIRE_WALL_2 = new e_2(config);
    }

    /**
     * Lifecycle callbacks are registered at most once per process, guarded by flag b under their
     * lock. An empty app code only logs a warning and is still stored and used as a cache key.
     */
    public static void init(Context context) {
        String appCode = p1.a_2.a(context);
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            m1.b_2 lifecycleCallbacks = m1.a_2.a;
            // The application context must be an Application, or the cast fails.
            Application application = (Application) applicationContext;
            synchronized (lifecycleCallbacks) {
                if (!lifecycleCallbacks.b) {
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    lifecycleCallbacks.b = true;
                }
            }
        }
        if (TextUtils.isEmpty(appCode)) {
            Log.w("OplusTrack-OplusTrack", "AppCode is empty.");
        }
        p1.a_2.a.put((Application) context.getApplicationContext(), appCode);
        // Lookup and insert share one lock, so concurrent init calls create at most one provider
        // per app code.
        synchronized (AppInfoProvider.class) {
            AppInfoProvider provider;
            synchronized (AppInfoProvider.class) {
                provider = (AppInfoProvider) AppInfoProvider.CACHE.get(appCode);
            }
            if (provider == null) {
                AppInfoProvider newProvider = new AppInfoProvider(context);
                AppInfoProvider.CACHE.put(appCode, newProvider);
            }
        }
    }

    public static void logEvent(Context context, String logTag, String eventId, Map map) {
        u_2 event = new u_2(context);
        event.f_2 = logTag;
        event.a("logTag", logTag);
        event.g = eventId;
        event.a("eventID", eventId);
        String logMap = g_2.B(map).toString();
        event.e = logMap;
        event.a("logMap", logMap);
        allowEvent(event);
    }

    public static boolean allowEvent(u_2 event) {
        // Rate-limit key, e.g. d=A, tag T, id E gives "A_T_E".
        String key = event.d + "_" + event.f_2 + "_" + event.g;
        e_2 fireWall = FIRE_WALL_2;
        LruCache lruCache = fireWall.c;
        // One queue of request times per key. Keys evicted from the LruCache start again with an
        // empty history.
        Queue queue = (Queue) lruCache.get(key);
        if (queue == null) {
            queue = new LinkedList();
            lruCache.put(key, queue);
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the window.
        long now = SystemClock.elapsedRealtime();
        // The current request is recorded before the check, so rejected requests also fill the
        // window.
        queue.add(Long.valueOf(now));
        // Drop request times that fall outside the firewall's time window.
        for (Long oldest = (Long) queue.peek(); oldest != null; oldest = (Long) queue.peek()) {
            if (oldest.longValue() >= now - fireWall.b) {
                break;
            }
            queue.poll();
        }
        long size = queue.size();
        // Allowed while the count within the last b ms is at most a. With a=5, the sixth request
        // in the window is rejected.
        boolean allowed = size <= fireWall.a;
        // Warns only over the limit and at counts 11, 21, 31 and so on, which limits log volume.
        if (!allowed && size % 10 == 1) {
            Log.w("OplusTrack-FireWall", "Chatty!!! Allow " + fireWall.a + "/" + fireWall.b + "ms, but " + key + " request " + size + " in the recent period.");
        }

        if (!allowed) {
            i_2 chattyTracker = o1.c_2.a;
            chattyTracker.getClass();
            Context applicationContext = ((Context) event.b).getApplicationContext();
            if (applicationContext == null) {
                Log.e("OplusTrack-ChattyEventTracker", "context is empty.");
            } else {
                // Rejected events go to the chatty tracker asynchronously. The caller still gets
                // false.
                h_2.a(new j_2(chattyTracker, applicationContext, event, 1));
            }
            return false;
        }
        // If scheduling the send throws, the error is logged and false is returned.
        try {
            h_2.a(new r_2(6, event));
            return true;
        } catch (Exception e) {
            Log.e("OplusTrack-OplusTrack", e.toString());
            return false;
        }
    }

    public static boolean logBatch(Context context, String appCode, String logTag, String eventId, List list) {
        u_2 batch = new l1.a_2(context);
        batch.g(appCode);
        batch.f_2 = logTag;
        batch.a("logTag", logTag);
        batch.g = eventId;
        batch.a("eventID", eventId);
        JSONArray jsonArray = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            jsonArray.put(g_2.B((Map) it.next()));
        }
        String mapList = jsonArray.toString();
        // Limit is the serialized JSON length in chars (131072 = 128 × 1024). At or above it, the
        // batch throws instead of being sent.
        if (mapList.length() >= 131072) {
            String format = String.format("DataOverSizeException :%s, %s, %s", batch.d, batch.f_2, batch.g);

            Log.w("OplusTrack-CommonBatchBean", format.toString());
            throw new androidx.fragment.app.d_2(format, 2);
        }
        batch.e = mapList;
        batch.a("mapList", mapList);
        return allowEvent(batch);
    }
}
