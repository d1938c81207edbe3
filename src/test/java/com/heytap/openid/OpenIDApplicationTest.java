/*
 * Checks what the application's onCreate leaves in appData: an appUUID of 32 upper-case hex digits
 * that a second onCreate keeps. It also checks that OAID control stays off.
 */
package com.heytap.openid;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.openid.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenIDApplicationTest {
    @Test
    public void onCreateMakesTheAppUuidOnceAndLeavesOaidControlOffWithoutTheSettingsActivity() {
        SharedPreferences appData = Host.app().getSharedPreferences("appData", Context.MODE_PRIVATE);
        String uuid = appData.getString("appUUID", "");
        assertTrue(uuid, uuid.matches("[0-9A-F]{32}"));
        // Robolectric has already run onCreate once, so this is the second run.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(uuid, appData.getString("appUUID", ""));
        assertFalse(OpenIDApplication.isSupporOAIDControlled());
    }
}
