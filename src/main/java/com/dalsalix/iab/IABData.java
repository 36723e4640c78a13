/*
 * Carries one in-app billing request and its outcome to an IABCallBack. The type field names the
 * operation, the req_ fields hold that operation's inputs, the res_ fields hold its results, and
 * exception holds a failure. Each instance's parent is set to IABHelper.Singleton when the
 * instance is built.
 */
package com.dalsalix.iab;

import com.dalsalix.util.EasyJson;

import java.util.ArrayList;

public class IABData {
	public enum Request {
		getSkuDetails, getPurchases, consumePurchase, getBuyIntent
	}

	public Request type;
	// The helper that receives the result; IABHelperActivity relies on this default.
	public IABHelper parent = IABHelper.Singleton;
	public Exception exception;

	public ArrayList<String> req_getSkuDetail_ItemList;
	public ArrayList<ItemData> res_getSkuDetail_ItemList;

	public ArrayList<String> res_getPurchases_ownedSkus;
	public ArrayList<String> res_getPurchases_purchaseDataList;
	public ArrayList<EasyJson> res_getPurchases_parsedPurchaseDataList;
	public ArrayList<String> res_getPurchases_signatureList;
	public String res_getPurchases_continuationToken;

	public String req_consumePurchase_purchaseToken;

	public EasyJson res_getBuyIntent_data;
	public String res_getBuyIntent_purchaseData;
	public String res_getBuyIntent_dataSignature;
	public ArrayList<String> res_getSkuDetails_detailsList;
}
