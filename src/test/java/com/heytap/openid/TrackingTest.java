package com.heytap.openid;

import com.heytap.openid.host.Host;
import com.heytap.openid.host.TrackingCommands;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.database.TrackHistory;
import com.heytap.openid.util.DcsHelper;
import com.heytap.openid.util.LogUtils;
import com.heytap.osec.kms.service.KmsDaemonService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.tracking.AppInfoProvider;
import app.tracking.DataOverSizeException;
import app.tracking.Tracker;
import app.tracking.backend.TrackingBackend;

import static com.heytap.openid.host.TrackingCommands.makeReportDue;
import static com.heytap.openid.host.TrackingCommands.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final String PKG = "com.example.client";
    private static final String OTHER = "com.example.notlisted";
    private String signature;
    private String otherSignature;

    @Before
    public void setUp() throws Exception {
        // DcsHelper and PermissionDatabase are kept per process, and this JVM runs many tests, each with an
        // application of its own: begin as a fresh process would, with this test's application.
        settle();
        // Nulls each type's static "instance" field by reflection, so the next getInstance builds
        // one for this test's application.
        forget(DcsHelper.class, PermissionDatabase.class);
        DcsHelper.init(Host.app());
        // Clears earlier tests' requests from the rate-limit state.
        Tracker.FIRE_WALL.lruCache.evictAll();
        signature = Host.install(PKG, 10100);
        otherSignature = Host.install(OTHER, 10101);
        Host.allowIds(PKG);
    }

    private static void forget(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The database is closed before its reference is dropped; DcsHelper is only dropped.
            if (instance.get(null) instanceof PermissionDatabase) {
                ((PermissionDatabase) instance.get(null)).close();
            }
            instance.set(null, null);
        }
    }

    @Test
    public void theApplicationAndTheKmsServiceInitialiseTracker() throws Exception {
        forget(DcsHelper.class);
        // With the cache cleared, its entry can only come from the onCreate below, and later from
        // the service's create.
        AppInfoProvider.CACHE.clear();
        RuntimeEnvironment.getApplication().onCreate();
        assertSame(Host.app(), ((AppInfoProvider) AppInfoProvider.CACHE.get("")).context);
        AppInfoProvider.CACHE.clear();
        KmsDaemonService service = Robolectric.buildService(KmsDaemonService.class).create().get();
        // The KMS service's create replaces the entry with one whose context is the service
        // itself.
        assertSame(service, ((AppInfoProvider) AppInfoProvider.CACHE.get("")).context);
    }

    private String guid(String pkg, String sig, int uid) throws Exception {
        // Sets the caller first, since getOpenId checks the calling uid.
        Host.callAs(uid);
        return Host.openId(pkg, sig, "GUID");
    }

    private static List<TrackHistory> rows(String eventId) throws Exception {
        List<TrackHistory> rows = new ArrayList<>();
        for (TrackHistory row : TrackingCommands.history()) {
            if (eventId.equals(row.event_id)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The back end's records of type "event" (or "chatty") for eventId. */
    private static List<JSONObject> sent(String type, String eventId) throws Exception {
        // settle first, so sends still queued on Tracker's executor are in the back end's file.
        settle();
        List<JSONObject> lines = new ArrayList<>();
        for (String line : TrackingBackend.readLines(Host.app())) {
            JSONObject json = new JSONObject(line);
            if (type.equals(json.getString("type")) && eventId.equals(json.getString("eventId"))) {
                lines.add(json);
            }
        }
        return lines;
    }

    @Test
    public void idResultsAreCountedAndADueReportSendsThemAsOneBatch() throws Exception {
        // Two successful GUID calls by PKG merge into one "1631" row: idType "3140", successTimes
        // 2, failTimes 0. OTHER's refusal gets its own row with failReason "-4007".
        guid(PKG, signature, 10100);
        guid(PKG, signature, 10100);
        assertEquals("", guid(OTHER, otherSignature, 10101));
        List<TrackHistory> rows = rows("1631");
        JSONObject ok = null;
        JSONObject refused = null;
        for (TrackHistory row : rows) {
            JSONObject json = new JSONObject(row.json);
            if (json.getString("idType").equals("3140") && json.getString("failReason").isEmpty()) {
                ok = json;
            } else if (json.getString("packageName").equals(OTHER) && json.getString("failReason").equals("-4007")) {
                refused = json;
            }
        }
        assertEquals(PKG, ok.getString("packageName"));
        assertEquals(2, ok.getInt("successTimes"));
        assertEquals(0, ok.getInt("failTimes"));
        assertEquals(1, refused.getInt("failTimes"));
        // Nothing is sent until the report is due.
        assertTrue(sent("event", "1631").isEmpty());

        makeReportDue(Host.app());
        // This call both counts a third success and, with the schedule due, sends the batch.
        guid(PKG, signature, 10100);
        List<JSONObject> batches = sent("event", "1631");
        assertEquals(1, batches.size());
        assertEquals("2", batches.get(0).getString("appCode"));
        assertEquals("5014", batches.get(0).getString("logTag"));
        JSONArray body = new JSONArray(batches.get(0).getString("body"));
        // The body has as many entries as there were rows, because the third success merged into
        // the existing row (successTimes 2 to 3).
        assertEquals(rows.size(), body.length());
        String text = body.toString();
        assertTrue(text.contains("\"successTimes\":\"3\"") && text.contains("\"failTimes\":\"1\""));
        // Sending empties the table of 1631 rows.
        assertTrue(rows("1631").isEmpty());
        // The schedule moved 1 to 7 days ahead: the next event stays in the table.
        guid(PKG, signature, 10100);
        assertEquals(1, rows("1631").size());
        assertEquals(1, sent("event", "1631").size());
    }

    @Test
    public void theRateLimitRejectsTheSixthEventInAMinuteAndLetsOneThroughAfterIt() throws Exception {
        List<Map<String, String>> list = Collections.singletonList(Collections.singletonMap("k", "v"));
        for (int i = 0; i < 5; i++) {
            // The first five E1 batches pass.
            assertTrue(Tracker.logBatch(Host.app(), "A", "rate", "E1", list));
        }
        for (int i = 0; i < 6; i++) {
            // The next six E1 batches, the sixth to eleventh requests, are refused.
            assertFalse(Tracker.logBatch(Host.app(), "A", "rate", "E1", list));
        }
        // E2 passes, so the limit is kept per event id.
        assertTrue(Tracker.logBatch(Host.app(), "A", "rate", "E2", list));
        // The 11th request within the window gets the one chatty warning.
        assertEquals(1, ShadowLog.getLogsForTag("OplusTrack-FireWall").size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        // At 59 s the first five requests are still in the window, so E1 is refused a seventh
        // time.
        assertFalse(Tracker.logBatch(Host.app(), "A", "rate", "E1", list));
        // 61 s on, only the request of second 59 is still in the window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(Tracker.logBatch(Host.app(), "A", "rate", "E1", list));
        // Six E1 events passed (five plus the one at 61 s), and seven E1 calls were refused.
        assertEquals(6, sent("event", "E1").size());
        assertEquals(7, sent("chatty", "E1").size());
    }

    @Test
    public void anOversizedBatchIsRefusedAndTheRestOfTheReportStillGoes() throws Exception {
        StringBuilder big = new StringBuilder();
        // Appends 10 characters at a time until the length reaches 131072, ending at 131080
        // characters.
        while (big.length() < 131072) {
            big.append("0123456789");
        }
        try {
            // A single row of that size is refused with DataOverSizeException.
            Tracker.logBatch(Host.app(), "A", "T", "E", Collections.singletonList(Collections.singletonMap("k", big.toString())));
            fail();
        } catch (DataOverSizeException expected) {
        }
        // 14 errors of 10000 characters each: their 1014 batch is over the limit.
        guid(PKG, signature, 10100);
        for (int i = 0; i < 14; i++) {
            // Error codes 4100 to 4113, each with a 10000-character message.
            LogUtils.e(4100 + i, big.substring(0, 10000), null);
        }
        assertEquals(14, rows("1014").size());
        makeReportDue(Host.app());
        guid(PKG, signature, 10100);
        // The 1014 batch is not sent, but the 1631 batch still is.
        assertTrue(sent("event", "1014").isEmpty());
        assertEquals(1, sent("event", "1631").size());
        // Both event ids' rows leave the table, the unsent 1014 rows included.
        assertTrue(rows("1014").isEmpty() && rows("1631").isEmpty());
    }
}
