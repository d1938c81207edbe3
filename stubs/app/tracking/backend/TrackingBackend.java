/*
 * A stand-in for the tracking SDK's upload back end (not to be had here). It records each event
 * Tracker sends as one JSON line {type, time, appCode, logTag, eventId, body} in
 * <filesDir>/tracking/events.jsonl of the given context, and logs it with Log.i.
 */
package app.tracking.backend;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class TrackingBackend {
    private static final String TAG = "TrackingBackend";

    private TrackingBackend() {}

    /** The file the events of this context are recorded in. */
    public static File eventsFile(Context context) {
        return new File(new File(context.getFilesDir(), "tracking"), "events.jsonl");
    }

    /** Records one event; type is "event" (sent) or "chatty" (rejected by the rate limit). */
    public static synchronized void record(Context context, String type, String appCode, String logTag, String eventId, String body) {
        try {
            JSONObject line = new JSONObject().put("type", type).put("time", System.currentTimeMillis())
                    .put("appCode", appCode).put("logTag", logTag).put("eventId", eventId).put("body", body);
            Log.i(TAG, line.toString());
            File file = eventsFile(context);
            file.getParentFile().mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(line + "\n");
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "record failed: " + e);
        }
    }

    /** The lines recorded so far for this context, oldest first; empty if nothing was recorded. */
    public static synchronized List<String> readLines(Context context) throws IOException {
        File file = eventsFile(context);
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }
}
