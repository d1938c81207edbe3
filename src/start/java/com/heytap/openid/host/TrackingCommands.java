package com.heytap.openid.host;

import android.content.Context;

import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.database.TrackHistory;
import com.heytap.openid.oaidcontrolled.util.ThreadUtils;

import app.tracking.Tracker;
import app.tracking.backend.TrackingBackend;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The start's tracking commands (DcsHelper's history table and what Tracker sends):
 *   history   the rows waiting in the history table of oaid_permission.db
 *   report    the History report falls due, as the schedule in appData stands once its time has passed,
 *             and one more getOpenId call (every recorded event checks the schedule) sends it
 *   sent      the lines the tracking back end stand-in recorded
 */
public final class TrackingCommands implements StartSession.Commands {
    private final StartSession session;

    TrackingCommands(StartSession session) {
        this.session = session;
    }

    @Override
    public String run(String command, List<String> params) throws Exception {
        switch (command) {
            case "history":
                StringBuilder rows = new StringBuilder();
                for (TrackHistory row : history()) {
                    rows.append(rows.length() > 0 ? "\n" : "").append(row.event_id).append(' ').append(row.json);
                }
                return rows.length() > 0 ? rows.toString() : "(empty)";
            case "report":
                settle();
                makeReportDue(Host.app());
                Host.callAs(session.uid);
                String id = Host.openId(session.client, session.signature, "GUID");
                settle();
                return "report due; GUID " + id;
            case "sent":
                settle();
                return String.join("\n", TrackingBackend.readLines(Host.app()));
            default:
                return null;
        }
    }

    /** The history table's rows once the track thread is idle, read on that thread (Room refuses the main one). */
    public static List<TrackHistory> history() throws Exception {
        settle();
        return ThreadUtils.getSingleTrackTask().submit(() -> PermissionDatabase.getInstance(Host.app()).trackHistoryDao().getAllHistories()).get(10, TimeUnit.SECONDS);
    }

    /**
     * The "History" (table upload) and "OaidType" (1630) schedules as DcsUtils.isReportTrack keeps them in
     * appData, once their time T and today's slot N have passed.
     */
    public static void makeReportDue(Context context) {
        long passed = System.currentTimeMillis() - 1;
        for (String type : new String[]{"History", "OaidType"}) {
            context.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                    .putLong("OAIDHashTrackTime" + type, passed).putLong("OAIDTrackTime" + type, passed).commit();
        }
    }

    /**
     * Waits (at most 10 s each) until the single track thread is idle: a task of ours runs there, after all
     * queued before it, and finds no more queued behind it (track tasks may queue others). Then the same for
     * Tracker's one thread, where those tasks queued their sends.
     */
    public static void settle() throws Exception {
        ThreadPoolExecutor track = (ThreadPoolExecutor) ThreadUtils.getSingleTrackTask();
        waitFor(() -> track.submit(() -> track.getQueue().isEmpty()).get(10, TimeUnit.SECONDS));
        Field executor = Tracker.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
