/*
 * Checks how the identity service and the package-removal broadcast path use OAID state. Each
 * request runs as the named app on a binder thread, and the test then reads the permission
 * database. Setup installs two apps on adjacent uids and makes one provider call as A. It then
 * empties every table, so no row carries over from an earlier test. The static helpers from
 * OAIDStatusProviderTest push cloud verdicts, grant permissions and read rows. openId and
 * broadcast drive the service and the receiver.
 */
package com.heytap.openid.oaidcontrolled;

import android.content.Intent;

import com.heytap.openid.IOpenID;
import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.IdentifyService;
import com.heytap.openid.host.Host;
import com.heytap.openid.host.TrackingCommands;
import com.heytap.openid.host.OaidCommands;
import com.heytap.openid.host.PackageCommands;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.database.TrackHistory;
import com.heytap.openid.oaidcontrolled.permisson.OAIDPermissionHandlerImpl;
import com.heytap.openid.util.AESUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.tracking.backend.TrackingBackend;

import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.A;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.B;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.SETTINGS;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.UID_A;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.call;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.grant;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.push;
import static com.heytap.openid.oaidcontrolled.OAIDStatusProviderTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The OAID side of IdentifyService and of StdIDReceiver -> StdIDService, on an OAID-controlled device. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.settings")
public class OAIDIdentifyAndCleanupTest {
    String signatureA;
    String signatureB;

    @Before
    public void setUp() throws Exception {
        // install returns the signature string that each app must later pass to getOpenId; B takes
        // the next uid so the two callers differ.
        signatureA = Host.install(A, UID_A);
        signatureB = Host.install(B, UID_A + 1);
        OaidCommands.call(A, "checkSelfOAIDPermission", null);
        // The lambda returns null only because Host.onBinderThread takes a value-returning lambda,
        // as the other uses of it show.
        Host.onBinderThread(() -> { PermissionDatabase.getInstance(Host.app()).clearAllTables(); return null; });
    }

    /** getOpenId as a binder call from uid: on a binder thread. */
    static String openId(int uid, String pkg, String signature, String type) throws Exception {
        // The intent names this app's own package and is given both to the service builder and to
        // onBind; a new IdentifyService is created on every call.
        Intent intent = new Intent(Host.ACTION).setPackage(Host.app().getPackageName());
        IOpenID openID = IOpenID.Stub.asInterface(Robolectric.buildService(IdentifyService.class, intent).create().get().onBind(intent));
        // callAs must come before the binder call so the request is made as uid rather than as the
        // test's own uid.
        Host.callAs(uid);
        String id = Host.onBinderThread(() -> openID.getOpenId(pkg, signature, type));
        // settle lets the OAID work the call started finish, so a following row() sees the
        // acquisition flag.
        OaidCommands.settle();
        return id;
    }

    /** The system delivers the broadcast to StdIDReceiver; the service it starts handles the intent on its worker thread. */
    static void broadcast(String action, String pkg, int uid) throws Exception {
        Host.broadcast(PackageCommands.removed(action, pkg, uid));
    }

    @Test
    public void ouidAndItsStatusFollowTheOaidPermissionAndTheAcquisitionIsRecorded() throws Exception {
        // Only B gets a cloud verdict, 0; A is not in the map, yet it still gets an id below.
        push("{\"" + B + "\":0}");
        // Denied B gets the default result instead of an id, and its status reads FALSE, while A's
        // reads TRUE.
        assertEquals(IdentifyConstants.Result.RESULT_DEFAULT, openId(UID_A + 1, B, signatureB, "OUID"));
        assertEquals("FALSE", openId(UID_A + 1, B, signatureB, "OUID_STATUS"));
        String id = openId(UID_A, A, signatureA, "OUID");
        assertEquals(64, id.length());
        assertNotEquals(IdentifyConstants.Result.RESULT_DEFAULT, id);
        assertEquals("TRUE", openId(UID_A, A, signatureA, "OUID_STATUS"));
        // Both apps are marked as having acquired an OAID, B included, although it received only
        // the default value.
        assertEquals(1, row(A, 0).getHasAcquiredOaid());
        assertEquals(1, row(B, 0).getHasAcquiredOaid());
    }

    @Test
    public void eachIdRequestIsRecordedAsAnInterfaceEventWithItsResult() throws Exception {
        push("{\"" + B + "\":0}");
        openId(UID_A + 1, B, signatureB, "OUID");
        boolean found = false;
        for (TrackHistory history : TrackingCommands.history()) {
            // Matches on event id "1015", B's package name and the quoted result "F" inside the
            // JSON; one matching history entry is enough.
            found |= "1015".equals(history.event_id) && history.json.contains(B) && history.json.contains("\"F\"");
        }
        assertTrue(found);
    }

    @Test
    public void clearingAnAppsDataLiftsItsDialogLimit() throws Exception {
        push("{\"" + A + "\":1}");
        // Sets A's dialog limit for user 0 directly through the permission handler, so the
        // broadcast below has a limit to lift.
        Host.onBinderThread(() -> { new OAIDPermissionHandlerImpl(Host.app()).updateOAIDDialogLimit(A, 0, 1); return null; });
        assertEquals(1, row(A, 0).getOaidDialogLimit());
        // After the data-cleared broadcast A's limit reads -1.
        broadcast(Intent.ACTION_PACKAGE_DATA_CLEARED, A, UID_A);
        assertEquals(-1, row(A, 0).getOaidDialogLimit());
    }

    @Test
    public void removingAnAppDeletesItsStatusAndItsChangeRecord() throws Exception {
        push("{\"" + A + "\":1,\"" + B + "\":1}");
        grant(SETTINGS);
        // Both apps had a cloud value and now have a user choice, so each has a change record;
        // removing A must delete only A's.
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0,\"" + B + "\":0}");
        // The removal uses a custom action string rather than the platform's
        // ACTION_PACKAGE_REMOVED.
        broadcast("oplus.intent.action.PACKAGE_REMOVED", A, UID_A);
        assertNull(row(A, 0));
        assertNull(record(A));
        assertNotNull(record(B));
    }

    @Test
    public void removingACloneDeletesItsStatusButKeepsTheChangeRecord() throws Exception {
        push("{\"" + A + "\":1}");
        grant(SETTINGS);
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}", "oaidStatusMapMultiApp", "{\"" + A + "\":0}");
        // The clone's uid is user 999 times the per-user range 100000 plus A's app uid, so only
        // the user-999 row goes and the user-0 row and the change record stay.
        broadcast("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED", A, 999 * 100000 + UID_A);
        assertNull(row(A, 999));
        assertNotNull(row(A, 0));
        assertNotNull(record(A));
    }

    @Test
    public void eachOaidTypeReportSendsThePackageNameUnderAFreshNonce() throws Exception {
        push("{\"" + A + "\":1}");
        for (int i = 0; i < 2; i++) {
            // The report is made due before each OUID request so that both requests send a report.
            TrackingCommands.makeReportDue(Host.app());
            openId(UID_A, A, signatureA, "OUID");
            // The report sets its next due time; the second makeReportDue must come after it.
            TrackingCommands.settle();
        }
        List<String> names = new ArrayList<>();
        // Keeps the package name from each backend line with event id "1630"; the body is a JSON
        // array held as a string, and its first object carries the name.
        for (String line : TrackingBackend.readLines(Host.app())) {
            JSONObject json = new JSONObject(line);
            if (json.getString("eventId").equals("1630")) {
                names.add(new JSONArray(json.getString("body")).getJSONObject(0).getString("packageName"));
            }
        }
        // The two reports carry different ciphertexts for the same package, yet the second still
        // decrypts to A.
        assertEquals(2, names.size());
        assertNotEquals(names.get(0), names.get(1));
        assertEquals(A, AESUtil.decrypt(names.get(1)));
    }

    /**
     * Returns A's change record, or null once it is deleted; the return type is Object because
     * only presence is checked.
     */
    static Object record(String pkg) throws Exception {
        return Host.onBinderThread(() -> PermissionDatabase.getInstance(Host.app()).oaidStatusRecordDao().getOAIDStatusRecordByPkg(pkg));
    }
}
