/*
 * Tests getOpenId and the std provider for one client, com.example.client at uid 10100. setUp
 * installs it, lets it ask for IDs with Host.allowIds and makes it the caller. The tests check the
 * ID lengths, what is refused and the key the provider answers under.
 */
package com.heytap.openid;

import android.os.Bundle;
import android.provider.Settings;

import com.heytap.openid.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IdentifyServiceTest {
    private static final String PKG = "com.example.client";
    private static final int UID = 10100;
    private String signature;

    @Before
    public void setUp() throws Exception {
        signature = Host.install(PKG, UID);
        Host.allowIds(PKG);
        Host.callAs(UID);
    }

    @Test
    public void validCallerGetsEachIdAndTheSameOneAgain() throws Exception {
        // GUID stays the same on a second call. OUID, AUID and APID are each 64 characters and
        // differ from it.
        String guid = Host.openId(PKG, signature, "GUID");
        assertEquals(64, guid.length());
        assertEquals(guid, Host.openId(PKG, signature, "GUID"));
        for (String type : new String[]{"OUID", "AUID", "APID"}) {
            String id = Host.openId(PKG, signature, type);
            assertEquals(64, id.length());
            assertNotEquals(guid, id);
        }
        assertEquals("TRUE", Host.openId(PKG, signature, "OUID_STATUS"));
        // OUID_STATUS is TRUE until the secure setting openid_toggle is set to 0, and FALSE after.
        Settings.Secure.putInt(Host.app().getContentResolver(), "openid_toggle", 0);
        assertEquals("FALSE", Host.openId(PKG, signature, "OUID_STATUS"));
    }

    @Test
    public void wrongSignatureUnknownPackageAndUnknownTypeAreRefused() throws Exception {
        // A wrong 40-hex signature, a package that is not installed and the unknown type XUID each
        // get "".
        assertEquals("", Host.openId(PKG, "0123456789abcdef0123456789abcdef01234567", "OUID"));
        assertEquals("", Host.openId("com.example.other", signature, "OUID"));
        assertEquals("", Host.openId(PKG, signature, "XUID"));
    }

    @Test
    public void guidAndApidNeedTheFrameworksConsent() throws Exception {
        // This package is installed but not passed to allowIds.
        String other = "com.example.notlisted";
        String otherSignature = Host.install(other, UID + 1);
        Host.callAs(UID + 1);
        assertEquals("", Host.openId(other, otherSignature, "GUID"));
        assertEquals("", Host.openId(other, otherSignature, "APID"));
        // Only GUID and APID are refused, while AUID still comes back.
        assertEquals(64, Host.openId(other, otherSignature, "AUID").length());
    }

    @Test
    public void stdProviderAnswersUnderTheTypeName() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("packageName", PKG);
        extras.putString("signature", signature);
        Bundle reply = Host.call(Host.STD_AUTHORITY, "AUID", extras);
        // The provider returns the ID under a key named after the method, the same value getOpenId
        // gives.
        assertEquals(Host.openId(PKG, signature, "AUID"), reply.getString("AUID"));
    }

    @Test
    public void stdProviderWithEmptyExtrasAnswersAnEmptyBundle() throws Exception {
        // Without packageName and signature, both GUID and getDUID answer an empty Bundle.
        assertTrue(Host.call(Host.STD_AUTHORITY, "GUID", new Bundle()).isEmpty());
        assertTrue(Host.call(Host.STD_AUTHORITY, "getDUID", new Bundle()).isEmpty());
    }
}
