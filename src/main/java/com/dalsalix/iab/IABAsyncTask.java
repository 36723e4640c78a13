/*
 * Runs one in-app billing request off the UI thread and hands the same filled-in IABData back on
 * the UI thread. doInBackground picks a handler by the request type. Each handler calls the
 * billing service held by data.parent and writes either result fields or an exception into that
 * object. onPostExecute then passes it to parent.OnResponse, so a connected service must already
 * sit in parent.mService; otherwise the request ends with an exception rather than results.
 */
package com.dalsalix.iab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dalsalix.util.EasyJson;

import java.util.ArrayList;

import org.json.JSONObject;

public class IABAsyncTask extends AsyncTask<IABData, Void, IABData> {

	public static String TAG = "ParanoidBilling";

	@Override
	protected IABData doInBackground(IABData... params) {
		// Only the first argument is processed; any further params are ignored.
		IABData data = params[0];

		switch (data.type) {
		case getSkuDetails:
			PerformGetSkuDetails(data);
			break;
		case getPurchases:
			PerformGetPurchases(data);
			break;
		case consumePurchase:
			PerformConsumePurchase(data);
			break;
		// Any other request type falls through, and the data comes back with no results and no
		// exception set here.
		default:
			break;
		}
		return data;
	}

	@Override
	protected void onPostExecute(IABData result) {
		if (IABHelper.isShowDebug)
			Log.v(TAG, "IABAsyncTask REsponse!!");
		// Runs on the UI thread, so the callback reached through parent.OnResponse can touch UI or
		// engine state directly.
		result.parent.OnResponse(result);
	}

	void PerformGetSkuDetails(IABData data) {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST",
				data.req_getSkuDetail_ItemList);

		try {
			Bundle skuDetails = data.parent.mService.getSkuDetails(3,
					data.parent.PackageName, "inapp", querySkus);
			// A RESPONSE_CODE of 0 means success; any other code becomes an exception carrying
			// that code, and the result list stays unassigned.
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");

				data.res_getSkuDetail_ItemList = new ArrayList<ItemData>();
				// Each entry is a JSON string. A missing key makes getString throw, which the
				// catch below stores as data.exception, leaving a partly filled list.
				for (String thisResponse : responseList) {
					ItemData item = new ItemData();
					JSONObject object = new JSONObject(thisResponse);

					item.ID = object.getString("productId");
					item.Price = object.getString("price");
					item.Desc = object.getString("description");
					item.Title = object.getString("title");
					item.Type = object.getString("type");
					data.res_getSkuDetail_ItemList.add(item);
				}
			} else {
				data.exception = new Exception(
						"getSkuDetail failed with ResponseCode=" + response);
			}
		} catch (Exception e) {
			data.exception = e;
		}
	}

	void PerformGetPurchases(IABData data) {
		if (IABHelper.isShowDebug)
			Log.v(TAG, "Perform!");
		try {
			Bundle ownedItem = data.parent.mService.getPurchases(3,
					data.parent.PackageName, "inapp", null);
			int response = ownedItem.getInt("RESPONSE_CODE");
			if (response == 0) {
				data.res_getPurchases_ownedSkus = ownedItem
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				data.res_getPurchases_purchaseDataList = ownedItem
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				data.res_getPurchases_parsedPurchaseDataList = new ArrayList<EasyJson>();
				// Parsed entries keep the index of the raw purchase data, which lines up with the
				// signature list, so index i in all three lists describes one purchase.
				for (int i = 0; i < data.res_getPurchases_purchaseDataList
						.size(); i++) {
					EasyJson jsonData = new EasyJson(
							data.res_getPurchases_purchaseDataList.get(i));
					data.res_getPurchases_parsedPurchaseDataList.add(jsonData);
				}
				data.res_getPurchases_signatureList = ownedItem
						.getStringArrayList("INAPP_DATA_SIGNATURE");
				data.res_getPurchases_continuationToken = ownedItem
						.getString("INAPP_CONTINUATION_TOKEN");
			} else {
				Log.v(TAG,
						"[IABAsyncTask.PerformGetPurchases] Exception failed with response="
								+ response);
				data.exception = new Exception(
						"getPurchases failed with ResponseCode=" + response);
			}
		} catch (Exception e) {
			Log.v(TAG,
					"[IABAsyncTask.PerformGetPurchases] Exception failed with response="
							+ e.getLocalizedMessage());
			data.exception = e;
		}
	}

	void PerformConsumePurchase(IABData data) {
		try {
			if (IABHelper.isShowDebug)
				Log.v(TAG, "IABAsyncTask ConsumeProduct!");

			// The token comes from earlier purchase data. This call returns a bare response code
			// rather than a Bundle.
			int response = data.parent.mService.consumePurchase(3,
					data.parent.PackageName, data.req_consumePurchase_purchaseToken);
			if (response == 0) {
				if (IABHelper.isShowDebug)
					Log.v(TAG, "IABAsyncTask Mondainai!!");
			} else {
				Log.v(TAG,
						"[IABAsyncTask.PerformConsumePurchase] Exception failed with response="
								+ response);
				data.exception = new Exception(
						"consumePurchase failed with ResponseCode=" + response);
			}
		} catch (Exception e) {
			Log.v(TAG,
					"[IABAsyncTask.PerformConsumePurchase] Exception e="
							+ e.getLocalizedMessage());
			data.exception = e;
		}

	}

}
