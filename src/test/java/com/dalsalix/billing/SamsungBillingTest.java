/*
 * Checks Samsung store mode, chosen by the fourth UnityInit argument or by the app's installer
 * package, and checks a buy through the Samsung helper. In this mode no Play billing service is
 * bound, Unity's first message is SetSamsungStoreMode, and a buy reports Store as Samsung.
 */
package com.dalsalix.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;

public class SamsungBillingTest extends BillingTestBase {

    @Test
    public void samsungInitByTestModeOrByInstaller() throws Exception {
        manager.UnityInit(server.url(), KEY, "false", "true");
        assertSamsungInit();

        // Cleared so that messages.get(0) in the check is the first message of the second init.
        UnityPlayer.messages.clear();
        // The test flag is false here, so the installer package alone has to switch to Samsung
        // mode.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.sec.android.app.samsungapps");
        manager.UnityInit(server.url(), KEY, "false", "false");
        assertSamsungInit();
    }

    @Test
    public void buyItemInSamsungModeIsVerifiedAndReported() throws Exception {
        manager.UnityInit(server.url(), KEY, "false", "true");
        idle();
        manager.iapHelper.samsungIapHelper.pay("gem_100");

        manager.UnityBuyItem("1001", "gem_100");

        JSONObject result = lastResult();
        assertEquals(0, result.getInt("Err"));
        assertEquals("Samsung", result.getString("Store"));
        // Order IDs are random UUIDs, so only a non-empty value is checked.
        assertFalse(result.getString("OrderID").isEmpty());
        assertEquals("gem_100", new JSONObject(result.getString("PurchaseData")).getString("itemId"));

        // Unpaid, the stand-in's default.
        manager.UnityBuyItem("1001", "gem_100");
        // The earlier pay covered one purchase only; this one is unpaid and fails.
        assertEquals(1, lastResult().getInt("Err"));
    }

    private void assertSamsungInit() throws Exception {
        assertEquals(0, lastResult().getInt("Err"));
        assertArrayEquals(new String[] {"ParanoidBilling", "SetSamsungStoreMode", "true"}, UnityPlayer.messages.get(0));
        assertEquals(ParanoidBillingManager.SAMSUNG_STORE, ParanoidBillingManager.currentMarketType);
        assertNotNull(manager.iapHelper.samsungIapHelper);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
