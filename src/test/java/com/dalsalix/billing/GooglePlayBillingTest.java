/*
 * Drives ParanoidBillingManager against PlayBillingStandIn and BillingServer through Unity's entry
 * points and checks the OnSDKResult that Unity receives. Purchases run as Android would run them:
 * UnityBuyItem starts IABHelperActivity, launchBuyActivity builds that activity from the started
 * intent, and payOnPurchaseScreen returns the purchase screen's result to it. Each step that
 * leaves work pending is followed by idle or lastResult before its effects are checked.
 */
package com.dalsalix.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import billingserver.BillingServer;
import com.dalsalix.iab.IABHelperActivity;
import com.dalsalix.iab.ItemData;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayBillingTest extends BillingTestBase {

    @Test
    public void initWithNothingOwnedBindsPlayBillingAndReportsSuccess() throws Exception {
        // With nothing owned, init reports Err 0 and keeps play as its bound service.
        manager.UnityInit(server.url(), "", "false", "false");

        assertEquals(0, lastResult().getInt("Err"));
        assertSame(play, manager.iapHelper.mService);
    }

    @Test
    public void initConsumesOnlyTheRestoredPurchasesTheServerProcessed() throws Exception {
        String issued = server.issueOrder("1001", "gem_100", 0);
        // The pay call makes the next purchase paid; getBuyIntent then records it with its last
        // argument as the developerPayload.
        play.pay("gem_100");
        play.getBuyIntent(3, app.getPackageName(), "gem_100", "inapp", issued);
        play.pay("gem_500");
        play.getBuyIntent(3, app.getPackageName(), "gem_500", "inapp", "never-issued");

        manager.UnityInit(server.url(), KEY, "false", "false");

        assertEquals(0, lastResult().getInt("Err"));
        // The server marks a payload 1 only when it issued that order ID, so only the gem_100
        // purchase is consumed and the never-issued one stays owned.
        ArrayList<String> owned = ownedPurchases();
        assertEquals(1, owned.size());
        assertEquals("never-issued", new JSONObject(owned.get(0)).getString("developerPayload"));
    }

    @Test
    public void buyItemIsVerifiedConsumedAndReported() throws Exception {
        manager.UnityInit(server.url(), KEY, "false", "false");
        // Runs init's pending work so the buy starts from a finished init.
        idle();
        play.addItem("gem_100", "$0.99", "100 Gems", "A pouch of gems");
        // The item is paid before the buy, so the purchase screen returns a successful purchase.
        play.pay("gem_100");

        manager.UnityBuyItem("1001", "gem_100");
        // The returned intent is what the purchase screen handed back, so the checks below compare
        // the Unity result with it field by field.
        Intent screenResult = payOnPurchaseScreen(launchBuyActivity());

        JSONObject result = lastResult();
        assertEquals(0, result.getInt("Err"));
        assertEquals("Google", result.getString("Store"));
        String purchaseData = screenResult.getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals(purchaseData, result.getString("PurchaseData"));
        // The reported OrderID must equal the purchase's developerPayload.
        assertEquals(new JSONObject(purchaseData).getString("developerPayload"), result.getString("OrderID"));
        assertEquals(screenResult.getStringExtra("INAPP_DATA_SIGNATURE"), result.getString("DataSignature"));
        assertEquals("gem_100", new JSONObject(result.getString("SkuDetails")).getString("productId"));
        // The list is empty after the buy because the verified purchase was consumed.
        assertTrue(ownedPurchases().isEmpty());
    }

    @Test
    public void buyItemFailuresEndInErr1() throws Exception {
        manager.UnityInit(server.url(), KEY, "true", "false");
        idle();
        play.addItem("gem_100", "$0.99", "100 Gems", "A pouch of gems");

        // Unpaid: the stand-in's default.
        manager.UnityBuyItem("1001", "gem_100");
        // Unpaid, the buy fails as soon as its activity starts, with response 1 in the message.
        launchBuyActivity();
        assertErr1("getBuyPending response=1");

        // No member: nothing is sent and no purchase starts.
        manager.UnityBuyItem("0", "gem_100");
        assertErr1("Input memberID and saleID!");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second buy while the first waits for its order ID.
        manager.UnityBuyItem("1001", "gem_100");
        // Nothing idled the looper, so the first buy still waits for its order ID and the second
        // one is refused.
        manager.UnityBuyItem("1001", "gem_100");
        assertErr1("Session name=BuyItem already in!");

        // The server refuses the order: a restarted server never issued it. Nothing is consumed.
        play.pay("gem_100");
        // Launches the purchase activity of the first, still waiting, buy.
        IABHelperActivity buy = launchBuyActivity();
        int port = new URL(server.url()).getPort();
        server.stop();
        // Same port, so the plug-in's URL still reaches it, but its empty order map refuses the
        // order ID issued earlier.
        server = new BillingServer(port, KEY);
        payOnPurchaseScreen(buy);
        assertErr1("Err=" + BillingServer.ERR_ORDER_REFUSED);
        // The refused purchase stays owned and is not consumed.
        assertEquals(1, ownedPurchases().size());

        // The plug-in's key differs from the server's.
        manager.UnityInit(server.url(), "fedcba9876543210", "true", "false");
        idle();
        manager.UnityBuyItem("1001", "gem_100");
        assertErr1("Err=" + BillingServer.ERR_BAD_REQUEST);
    }

    @Test
    public void itemInfoComesFromTheCatalogue() throws Exception {
        manager.UnityInit(server.url(), KEY, "false", "false");
        idle();
        play.addItem("gem_100", "$0.99", "100 Gems", "A pouch of gems");
        final ArrayList<ItemData> items = new ArrayList<ItemData>();

        // The ID "unknown" is not in play's catalogue, so only gem_100 comes back.
        manager.iapHelper.InitItemInfoFromGooglePlay(new ArrayList<String>(Arrays.asList("gem_100", "unknown")),
                resultData -> items.addAll(resultData.res_getSkuDetail_ItemList));
        // The callback runs only after idle delivers the result on the main looper.
        idle();

        assertEquals(1, items.size());
        ItemData item = items.get(0);
        // Checks the field mapping: the third addItem argument becomes Title and the fourth
        // becomes Desc.
        assertEquals(Arrays.asList("gem_100", "$0.99", "A pouch of gems", "100 Gems", "inapp"),
                Arrays.asList(item.ID, item.Price, item.Desc, item.Title, item.Type));
    }

    @Test
    public void destroyUnbindsPlayBilling() throws Exception {
        manager.UnityInit(server.url(), KEY, "false", "false");
        idle();

        manager.iapHelper.Destroy();

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Destroy moves the single connection from bound to unbound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** Launches the purchase activity that the plug-in started, as Android would. */
    private IABHelperActivity launchBuyActivity() {
        // Lets the order ID arrive and the plug-in start its activity before the intent is read.
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // setup runs the activity's creation, where it opens the purchase screen through an
        // IntentSender.
        return Robolectric.buildActivity(IABHelperActivity.class, started).setup().get();
    }

    /** Hands the Play purchase screen's result back to the purchase activity. */
    private static Intent payOnPurchaseScreen(IABHelperActivity buy) {
        ShadowActivity.IntentSenderRequest screen = shadowOf(buy).getLastIntentSenderRequest();
        // The PendingIntent's saved intent is what the screen returns, carrying
        // INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
        Intent result = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
        // Feeds the result back with the same request code, as Android does when the screen
        // closes.
        shadowOf(buy).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, result);
        return result;
    }

    private static void assertErr1(String message) throws Exception {
        JSONObject result = lastResult();
        // Every failure path ends in Err 1 with its own ErrMsg; lastResult idles first, so this
        // reads the latest result.
        assertEquals(1, result.getInt("Err"));
        assertEquals(message, result.getString("ErrMsg"));
    }
}
