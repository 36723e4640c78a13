/*
 * Imitates the Play billing service in process, with one difference in flow: an unpaid
 * getBuyIntent puts code 1 in its own answer, whereas Play returns a BUY_INTENT and reports a
 * cancel only in the purchase screen's result.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service behind IInAppBillingService. It serves a catalogue
 * for getSkuDetails and answers unpaid: getBuyIntent gives no purchase and getPurchases lists none
 * until a test's own call to pay(sku). Then getBuyIntent returns a BUY_INTENT, which wraps the
 * result the purchase screen hands back, and the purchase (its token, and the developer payload,
 * which is the order ID) is owned until consumed.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final Set<String> paid = new HashSet<String>();
    /** Owned purchases by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private int purchaseCount;

    public PlayBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addItem(String sku, String price, String title, String description)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("title", title).put("description", description));
    }

    /** The test's own call: the next purchase of sku is paid. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku))
                details.add(catalogue.get(sku).toString());
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        Bundle answer = new Bundle();
        // Play refuses to sell an owned, unconsumed item again and returns code 7; here an item
        // that is paid again is bought again while still owned.
        if (!paid.remove(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        purchaseCount++;
        String token = packageName + "." + sku + ".token" + purchaseCount;
        JSONObject purchase;
        try {
            purchase = new JSONObject().put("orderId", "GPA.stand-in." + purchaseCount)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        owned.put(token, purchase);
        Intent screenResult = new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, purchaseCount,
                screenResult, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // type and continuationToken are ignored, so every owned purchase comes back in one page,
        // whereas Play lists only the requested type and pages with a continuation token.
        for (JSONObject purchase : owned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
            String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** Not Play's RSA signature: a digest of the data that stands in for it. */
    private static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
