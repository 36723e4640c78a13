/*
 * Builds a purchase from an item ID and purchase ID, whereas Samsung's PurchaseVo parses its
 * fields from the store's JSON.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Samsung IAP's purchase result. */
public class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String verifyUrl;
    private final long purchaseDate = System.currentTimeMillis();

    public PurchaseVo(String itemId, String purchaseId) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        // Names no real host: the billing server stand-in only receives it.
        this.verifyUrl = "samsung-iap-stand-in:verify/" + purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }

    public String getJsonString() {
        try {
            return new JSONObject().put("itemId", itemId).put("purchaseId", purchaseId)
                    .put("purchaseDate", purchaseDate).put("verifyUrl", verifyUrl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String dump() {
        return "ItemId: " + itemId + "\nPurchaseId: " + purchaseId + "\nVerifyUrl: " + verifyUrl;
    }
}
