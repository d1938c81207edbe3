/*
 * Drives the OAID status content provider through OaidCommands.call, where a named caller package
 * invokes a provider method with a Bundle of extras. Each test checks the reply and the database
 * rows left behind. Permissions are granted to the Robolectric application, so within a test a
 * grant counts for whichever caller is named. The static helpers here are shared with
 * OAIDIdentifyAndCleanupTest and rely on the installs and callAs done in setup. The tests cover
 * the provider's jobs, its permission and caller checks, the cloud-push rules, and how user
 * choice, ECM type and risk decide a grant.
 */
package com.heytap.openid.oaidcontrolled;

import android.os.Bundle;

import com.google.gson.JsonParser;
import com.heytap.openid.IdentifyConstants;
import com.heytap.openid.OpenIDApplication;
import com.heytap.openid.host.Host;
import com.heytap.openid.host.TrackingCommands;
import com.heytap.openid.host.OaidCommands;
import com.heytap.openid.oaidcontrolled.database.OAIDStatusInfo;
import com.heytap.openid.oaidcontrolled.database.PermissionDatabase;
import com.heytap.openid.oaidcontrolled.database.TrackHistory;
import com.heytap.openid.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OAIDStatusProvider on an OAID-controlled device (the host's Settings app has the OAID activity). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.settings")
public class OAIDStatusProviderTest {
    /**
     * Without it pushOAIDStatus, getChangedOAIDStatus and setECMType are refused.
     */
    static final String SECURITY = "com.oplus.permission.safe.SECURITY";
    /**
     * Needed on top of SECURITY for updateOAIDStatus and getAllOAIDStatus.
     */
    static final String SETTINGS = "com.oplus.permission.safe.SETTINGS";
    static final String A = "com.example.a";
    static final String B = "com.example.b";
    /**
     * A's uid; B is installed at the next uid.
     */
    static final int UID_A = 10201;

    @Before
    public void setUp() throws Exception {
        // Every test assumes the OAID-controlled path, so setup fails at once if the device
        // doesn't report support.
        assertTrue(OpenIDApplication.isSupporOAIDControlled());
        Host.install(A, UID_A);
        Host.install(B, UID_A + 1);
        // Provider calls run as A's uid unless a test switches it.
        Host.callAs(UID_A);
        // the app's database outlives a test in Robolectric's sandbox: start each test empty
        OaidCommands.call(A, "checkSelfOAIDPermission", null);
        Host.onBinderThread(() -> { PermissionDatabase.getInstance(Host.app()).clearAllTables(); return null; });
    }

    /**
     * There is no revoke, so grants only accumulate for the rest of the test.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * keyValues alternate key and value. isUpdate becomes a boolean, riskStatus and ecmType become
     * ints and every other key stays a string; for example ("riskStatus","1") puts int 1. An odd
     * count throws on the last key.
     */
    static Bundle call(String caller, String method, String... keyValues) throws Exception {
        Bundle extras = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i].equals("isUpdate")) {
                extras.putBoolean("isUpdate", Boolean.parseBoolean(keyValues[i + 1]));
            } else if (keyValues[i].equals("riskStatus") || keyValues[i].equals("ecmType")) {
                extras.putInt(keyValues[i], Integer.parseInt(keyValues[i + 1]));
            } else {
                extras.putString(keyValues[i], keyValues[i + 1]);
            }
        }
        // Tests read a null reply as a refused call.
        return OaidCommands.call(caller, method, extras);
    }

    static void assertJson(String expected, String actual) {
        // Compares parsed JSON trees, so the order of keys in the maps does not matter.
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }

    static OAIDStatusInfo row(String pkg, int user) throws Exception {
        // Returns null when pkg has no row for that user id; clone rows sit under a user id other
        // than 0.
        return Host.onBinderThread(() -> PermissionDatabase.getInstance(Host.app()).oaidStatusInfoDao().getOAIDStatusInfoByPkgAndUserId(pkg, user));
    }

    static int selfPermission(String caller) throws Exception {
        // In these tests oaidStatus 0 means the app is allowed and -1 that it is denied.
        return call(caller, "checkSelfOAIDPermission").getInt("oaidStatus");
    }

    static void push(String map) throws Exception {
        // SECURITY is granted and isUpdate is true, so the push is taken even where a cloud value
        // already exists.
        grant(SECURITY);
        call(A, "pushOAIDStatus", "oaidStatusMap", map, "isUpdate", "true");
    }

    // ---- the jobs

    @Test
    public void pushOAIDStatusStoresTheCloudVerdictPerApp() throws Exception {
        grant(SECURITY);
        // isUpdate false is accepted here because neither app has a cloud value yet; each gets 200
        // and the map is echoed back.
        Bundle reply = call("com.heytap.market", "pushOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1,\"" + B + "\":0}", "isUpdate", "false");
        assertJson("{\"" + A + "\":200,\"" + B + "\":200}", reply.getString("resultMap"));
        assertJson("{\"" + A + "\":1,\"" + B + "\":0}", reply.getString("oaidStatusMap"));
        // A pushed 0 is stored as the cloud status but does not count as an acquisition.
        assertEquals(0, row(B, 0).getOaidStatusByCloud());
        assertEquals(0, row(B, 0).getHasAcquiredOaid());
    }

    @Test
    public void updateOAIDStatusWritesUserChoicesForTheUserAndItsClones() throws Exception {
        grant(SETTINGS);
        // oaidStatusMap writes user-0 rows and oaidStatusMapMultiApp writes only clone rows, so B
        // ends with no user-0 row.
        call("com.android.settings", "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}",
                "oaidStatusMapMultiApp", "{\"" + B + "\":1}");
        // settle waits for the work the update queued before the rows are read.
        OaidCommands.settle();
        assertEquals(0, row(A, 0).getOaidStatusByUser());
        assertEquals(1, row(B, OAIDStatusProvider.USER_ID_MULTI_APP).getOaidStatusByUser());
        assertNull(row(B, 0));
    }

    @Test
    public void getChangedOAIDStatusHandsEachUserChangeOverOnce() throws Exception {
        push("{\"" + A + "\":1,\"" + B + "\":1}");
        grant(SETTINGS);
        call("com.android.settings", "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}");
        // Only A's change is returned, and the second read is empty, so reading the changes
        // consumes them.
        assertEquals("{\"" + A + "\":0}", call("com.heytap.market", "getChangedOAIDStatus").getString("oaidStatusMap"));
        assertTrue(call("com.heytap.market", "getChangedOAIDStatus").isEmpty());
    }

    @Test
    public void getAllOAIDStatusListsGrantsClonesAndRisk() throws Exception {
        push("{\"" + A + "\":1,\"" + B + "\":0}");
        // SECURITY is already granted by push; the call comes from the security app's package.
        call("com.oplus.securitypermission", "setOAIDRisk", "packageName", A, "riskStatus", "1");
        grant(SETTINGS);
        call("com.android.settings", "updateOAIDStatus", "oaidStatusMapMultiApp", "{\"" + B + "\":1}");
        Bundle all = call("com.android.settings", "getAllOAIDStatus");
        // Both apps report 0: B from its cloud value, and A despite its cloud 1, because the risk
        // flag set above turns it off.
        assertJson("{\"" + A + "\":0,\"" + B + "\":0}", all.getString("oaidStatusMap"));
        // A one-key map has a single serialization, so a plain string comparison is enough.
        assertEquals("{\"" + B + "\":1}", all.getString("oaidStatusMapMultiApp"));
        // B never had a risk set and reports -1.
        assertJson("{\"" + A + "\":1,\"" + B + "\":-1}", all.getString("oaidRiskStatusMap"));
    }

    @Test
    public void checkSelfOAIDPermissionAnswersForTheCallingApp() throws Exception {
        push("{\"" + A + "\":1,\"" + B + "\":0}");
        // Cloud 1 allows A, cloud 0 denies B, and a package with no row at all is allowed.
        assertEquals(0, selfPermission(A));
        assertEquals(-1, selfPermission(B));
        assertEquals(0, selfPermission("com.example.unknown"));
    }

    @Test
    public void ouidGivesTheCallerItsIdOrZerosWhenDenied() throws Exception {
        // With no cloud value A still gets a 64-character id, and its row records the acquisition.
        String id = call(A, "OUID").getString("OUID");
        assertEquals(64, id.length());
        assertNotEquals(IdentifyConstants.Result.RESULT_DEFAULT, id);
        assertEquals(1, row(A, 0).getHasAcquiredOaid());
        grant(SETTINGS);
        call("com.android.settings", "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}");
        // Once the user has turned A off, A gets the default result, while a call made as B
        // answers an empty string instead.
        assertEquals(IdentifyConstants.Result.RESULT_DEFAULT, call(A, "OUID").getString("OUID"));
        assertEquals("", call(B, "OUID").getString("OUID"));
    }

    @Test
    public void setOAIDRiskFromTheSecurityAppDeniesTheApp() throws Exception {
        grant(SECURITY);
        Bundle reply = call("com.oplus.securitypermission", "setOAIDRisk", "packageName", A, "riskStatus", "1");
        // The call replies code 1000 and stores risk 1 on A's user-0 row, which denies A.
        assertEquals(1000, reply.getInt("code"));
        assertEquals(1, row(A, 0).getOaidRiskStatus());
        assertEquals(-1, selfPermission(A));
    }

    @Test
    public void setECMTypeBlocksAnAppTheUserHasNotDecided() throws Exception {
        grant(SECURITY);
        // ECM type 1 on an app the user hasn't decided replies 1000, is stored and denies the app.
        assertEquals(1000, call("com.oplus.securitypermission", "setECMType", "packageName", A, "ecmType", "1").getInt("code"));
        assertEquals(1, row(A, 0).getOaidStatusECM());
        assertEquals(-1, selfPermission(A));
    }

    @Test
    public void onCreateSeedsOneRowPerInstalledPackageOnce() throws Exception {
        // Empties the appData preferences before the provider is created, so the seeding below
        // starts from a blank state.
        Host.app().getSharedPreferences("appData", 0).edit().clear().commit();
        Robolectric.setupContentProvider(OAIDStatusProvider.class);
        OaidCommands.settle();
        // Each installed package, this app included, gets user status 1 and cloud status -1.
        for (String pkg : new String[]{A, B, Host.app().getPackageName()}) {
            assertEquals(1, row(pkg, 0).getOaidStatusByUser());
            assertEquals(-1, row(pkg, 0).getOaidStatusByCloud());
        }
        assertTrue(SharedPreferencesUtils.getInstance().getHasUpgraded(Host.app()));
        // A package installed after seeding gets no row when a second provider is created, so
        // seeding happens only once.
        Host.install("com.example.later", UID_A + 5);
        Robolectric.setupContentProvider(OAIDStatusProvider.class);
        OaidCommands.settle();
        assertNull(row("com.example.later", 0));
    }

    @Test
    public void eachProviderCallIsRecordedAsAnInterfaceEvent() throws Exception {
        // Searches the history for a 1015 event that holds both the caller and the method name.
        call(A, "checkSelfOAIDPermission");
        boolean found = false;
        for (TrackHistory history : TrackingCommands.history()) {
            found |= "1015".equals(history.event_id) && history.json.contains(A) && history.json.contains("checkSelfOAIDPermission");
        }
        assertTrue(found);
    }

    // ---- checks: permissions and callers

    @Test
    public void eachGuardedMethodRefusesACallerWithoutItsPermission() throws Exception {
        String map = "{\"" + A + "\":0}";
        // Without SECURITY all three calls return null.
        assertNull(call(A, "pushOAIDStatus", "oaidStatusMap", map, "isUpdate", "true"));
        assertNull(call(A, "getChangedOAIDStatus"));
        assertNull(call(A, "setECMType", "packageName", A, "ecmType", "1"));
        grant(SECURITY);
        // With SECURITY but without SETTINGS these two are still refused, and none of the refused
        // calls wrote a row for A.
        assertNull(call(A, "updateOAIDStatus", "oaidStatusMap", map));
        assertNull(call(A, "getAllOAIDStatus"));
        assertNull(row(A, 0));
    }

    @Test
    public void setOAIDRiskRefusesAnyCallerButTheSecurityApp() throws Exception {
        grant(SECURITY);
        // SECURITY alone does not let A call setOAIDRisk; only the security app's package passes.
        assertNull(call(A, "setOAIDRisk", "packageName", A, "riskStatus", "1"));
        assertNull(row(A, 0));
        // The security app's call without packageName still gets a reply, with code
        // SET_RISK_STATUS_FAIL, rather than null.
        assertEquals(DebugCode.SET_RISK_STATUS_FAIL, call("com.oplus.securitypermission", "setOAIDRisk", "riskStatus", "1").getInt("code"));
    }

    // ---- rules of the cloud push

    @Test
    public void pushIsRefusedWhereTheUserChoseTheAppGotItsIdOrTheCloudValueIsSetAndNotAnUpdate() throws Exception {
        push("{\"" + A + "\":1}");
        grant(SECURITY);
        // A already has a cloud value, so a push that isn't an update is refused with -103.
        assertEquals("{\"" + A + "\":-103}", call(A, "pushOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}", "isUpdate", "false").getString("resultMap"));
        // The same push as an update is accepted.
        assertEquals("{\"" + A + "\":200}", call(A, "pushOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}", "isUpdate", "true").getString("resultMap"));
        call(A, "OUID");
        // Once A has fetched its id, even an update push is refused with -102.
        assertEquals("{\"" + A + "\":-102}", call(A, "pushOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1}", "isUpdate", "true").getString("resultMap"));
        grant(SETTINGS);
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + B + "\":1}");
        // B now has a user choice, so a push for B is refused with -101 and its cloud status stays
        // -1.
        assertEquals("{\"" + B + "\":-101}", call(A, "pushOAIDStatus", "oaidStatusMap", "{\"" + B + "\":0}", "isUpdate", "true").getString("resultMap"));
        assertEquals(-1, row(B, 0).getOaidStatusByCloud());
    }

    @Test
    public void pushWithoutIsUpdateChangesNothingAndAMapThatIsNotJsonIsRefused() throws Exception {
        grant(SECURITY);
        // Leaving isUpdate out gets an empty result map and writes nothing, unlike an explicit
        // false.
        assertEquals("{}", call(A, "pushOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1}").getString("resultMap"));
        assertNull(row(A, 0));
        // A map that isn't JSON makes the whole call return null.
        assertNull(call(A, "pushOAIDStatus", "oaidStatusMap", "not json", "isUpdate", "true"));
    }

    // ---- rules of the grant

    @Test
    public void theUserChoiceWinsOverTheCloud() throws Exception {
        push("{\"" + A + "\":1,\"" + B + "\":0}");
        grant(SETTINGS);
        // The user choices reverse the cloud verdicts, A off and B on, and both take effect.
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0,\"" + B + "\":1}");
        assertEquals(-1, selfPermission(A));
        assertEquals(0, selfPermission(B));
    }

    @Test
    public void aUserGrantLiftsAnEcmBlockButNotARiskBlock() throws Exception {
        grant(SECURITY, SETTINGS);
        // setECMType is made as A, which the SECURITY grant lets through.
        call(A, "setECMType", "packageName", A, "ecmType", "1");
        call("com.oplus.securitypermission", "setOAIDRisk", "packageName", B, "riskStatus", "1");
        // The user turning both on clears A's ECM flag to 0, but B stays denied by its risk.
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1,\"" + B + "\":1}");
        assertEquals(0, row(A, 0).getOaidStatusECM());
        assertEquals(0, selfPermission(A));
        assertEquals(-1, selfPermission(B));
    }

    @Test
    public void anEcmTypeNeverOverridesAUserChoice() throws Exception {
        grant(SECURITY, SETTINGS);
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1}");
        call(A, "setECMType", "packageName", A, "ecmType", "1");
        // A was already decided by the user, so the ECM type is not stored and the flag stays -1.
        assertEquals(-1, row(A, 0).getOaidStatusECM());
        assertEquals(0, selfPermission(A));
    }

    @Test
    public void changesAreNotRecordedForAppsWithoutCloudValue() throws Exception {
        grant(SETTINGS);
        // A has no cloud value, so neither change is recorded and the change read comes back
        // empty.
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":1}");
        call(A, "updateOAIDStatus", "oaidStatusMap", "{\"" + A + "\":0}");
        grant(SECURITY);
        assertTrue(call(A, "getChangedOAIDStatus").isEmpty());
    }
}
