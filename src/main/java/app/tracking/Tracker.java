package app.tracking;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.tracking.backend.TrackingBackend;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Tracker {
    public static final FireWall FIRE_WALL;
    /** Manifest meta-data key (on the application) holding the app code; without it the code is "". */
    public static final String APP_CODE_KEY = "app.tracking.APP_CODE";
    /** Application context -> app code, filled by init; events made later are filed under it. */
    static final Map<Context, String> APP_CODES = Collections.synchronizedMap(new WeakHashMap<>());
    /** The one background thread that records rejected events and sends allowed ones. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Tracker");
        thread.setDaemon(true);
        return thread;
    });

    static {
        Pattern.compile("^[a-zA-Z0-9\\_\\-]{1,64}$");
        // The SDK's own defaults are unknown. Chosen here: at most 5 events per key in 60 s, with
        // the request times of the 64 most recently used keys kept.
        FIRE_WALL = new FireWall(5, 60_000L, 64);
    }

    private Tracker() {}

    /**
     * An empty app code only logs a warning and is still stored and used as a cache key.
     */
    public static void init(Context context) {
        String appCode = appCodeOf(context);
        if (TextUtils.isEmpty(appCode)) {
            Log.w("OplusTrack-OplusTrack", "AppCode is empty.");
        }
        APP_CODES.put(context.getApplicationContext(), appCode);
        // Lookup and insert share one lock, so concurrent init calls create at most one provider
        // per app code.
        synchronized (AppInfoProvider.class) {
            AppInfoProvider provider;
            synchronized (AppInfoProvider.class) {
                provider = AppInfoProvider.CACHE.get(appCode);
            }
            if (provider == null) {
                AppInfoProvider.CACHE.put(appCode, new AppInfoProvider(context));
            }
        }
    }

    /** The app code from the manifest meta-data APP_CODE_KEY, or "" when it is not there. */
    private static String appCodeOf(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object appCode = info.metaData == null ? null : info.metaData.get(APP_CODE_KEY);
            return appCode == null ? "" : appCode.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void logEvent(Context context, String logTag, String eventId, Map map) {
        TrackEvent event = new TrackEvent(context);
        event.logTag = logTag;
        event.eventId = eventId;
        event.body = new JSONObject(map).toString();
        allowEvent(event);
    }

    public static boolean allowEvent(TrackEvent event) {
        // Rate-limit key, e.g. app code A, tag T, id E gives "A_T_E".
        String key = event.appCode + "_" + event.logTag + "_" + event.eventId;
        FireWall fireWall = FIRE_WALL;
        // One queue of request times per key. Keys evicted from the LruCache start again with an
        // empty history.
        Queue<Long> queue = fireWall.lruCache.get(key);
        if (queue == null) {
            queue = new LinkedList<>();
            fireWall.lruCache.put(key, queue);
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the window.
        long now = SystemClock.elapsedRealtime();
        // The current request is recorded before the check, so rejected requests also fill the
        // window.
        queue.add(now);
        // Drop request times that fall outside the firewall's time window.
        for (Long oldest = queue.peek(); oldest != null; oldest = queue.peek()) {
            if (oldest >= now - fireWall.windowMs) {
                break;
            }
            queue.poll();
        }
        long size = queue.size();
        // Allowed while the count within the window is at most the limit. With 5, the sixth request
        // in the window is rejected.
        boolean allowed = size <= fireWall.limit;
        // Warns only over the limit and at counts 11, 21, 31 and so on, which limits log volume.
        if (!allowed && size % 10 == 1) {
            Log.w("OplusTrack-FireWall", "Chatty!!! Allow " + fireWall.limit + "/" + fireWall.windowMs + "ms, but " + key + " request " + size + " in the recent period.");
        }

        if (!allowed) {
            Context applicationContext = event.context.getApplicationContext();
            if (applicationContext == null) {
                Log.e("OplusTrack-ChattyEventTracker", "context is empty.");
            } else {
                // Rejected events are recorded as chatty asynchronously. The caller still gets
                // false.
                EXECUTOR.execute(() -> TrackingBackend.record(applicationContext, "chatty", event.appCode, event.logTag, event.eventId, event.body));
            }
            return false;
        }
        // If scheduling the send throws, the error is logged and false is returned.
        try {
            EXECUTOR.execute(() -> TrackingBackend.record(event.context, "event", event.appCode, event.logTag, event.eventId, event.body));
            return true;
        } catch (Exception e) {
            Log.e("OplusTrack-OplusTrack", e.toString());
            return false;
        }
    }

    public static boolean logBatch(Context context, String appCode, String logTag, String eventId, List list) {
        TrackEvent batch = new TrackEvent(context);
        batch.appCode = appCode;
        batch.logTag = logTag;
        batch.eventId = eventId;
        JSONArray jsonArray = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            jsonArray.put(new JSONObject((Map) it.next()));
        }
        String mapList = jsonArray.toString();
        // Limit is the serialized JSON length in chars (131072 = 128 × 1024). At or above it, the
        // batch throws instead of being sent.
        if (mapList.length() >= 131072) {
            String format = String.format("DataOverSizeException :%s, %s, %s", batch.appCode, batch.logTag, batch.eventId);

            Log.w("OplusTrack-CommonBatchBean", format);
            throw new DataOverSizeException(format);
        }
        batch.body = mapList;
        return allowEvent(batch);
    }
}
