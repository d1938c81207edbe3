package app.tracking;

import android.content.Context;

/** One tracking event: the context that sends it, its app code, log tag, event id and JSON body. */
public final class TrackEvent {
    public final Context context;
    public String appCode;
    public String logTag;
    public String eventId;
    public String body;

    /** The app code starts as the one Tracker.init stored for the application, else "". */
    public TrackEvent(Context context) {
        this.context = context;
        String appCode = Tracker.APP_CODES.get(context.getApplicationContext());
        this.appCode = appCode == null ? "" : appCode;
    }
}
