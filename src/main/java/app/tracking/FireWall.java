package app.tracking;

import android.util.LruCache;

import java.util.Queue;

/** Rate limit of Tracker: at most limit events per key within windowMs; see Tracker.allowEvent. */
public final class FireWall {
    public final int limit;
    public final long windowMs;
    /** Request times (elapsedRealtime) per key, for the maxKeys most recently used keys. */
    public final LruCache<String, Queue<Long>> lruCache;

    public FireWall(int limit, long windowMs, int maxKeys) {
        this.limit = limit;
        this.windowMs = windowMs;
        this.lruCache = new LruCache<>(maxKeys);
    }
}
