/*
 * Runs one Google Play purchase for IABHelper. It starts from the orderID and itemKey extras and
 * asks the billing service held by IABHelper.Singleton for a buy intent, then starts that intent
 * under request code 1001. When the result comes back, it parses the purchase JSON, fetches the
 * bought product's SKU details and sends everything in one IABData of type getBuyIntent to
 * dataValue.parent.OnResponse. Each failure in onCreate, and each result for code 1001, sends
 * exactly one such response and then finishes the activity.
 */
package com.dalsalix.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.dalsalix.util.EasyJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IABHelperActivity extends Activity {
	public static String TAG = "ParanoidBilling";
	String orderID;
	String itemKey;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Layout and view IDs are resolved by name at runtime, so the host app must provide a
		// layout named popup that contains a view with the id Log.
		int ResIDPop = getResources().getIdentifier("popup", "layout",
				getPackageName());
		setContentView(ResIDPop);
		final int ResID = getResources().getIdentifier("Log", "id",
				getPackageName());
		final TextView tv = findViewById(ResID);
		orderID = intent.getStringExtra("orderID");
		itemKey = intent.getStringExtra("itemKey");
		if(IABHelper.isShowDebug)
			Log.v(TAG, "IABHelperActivity.onCreate OrderID=" + orderID
					+ ", itemKey=" + itemKey);
		tv.setText("");
		try {
			if(IABHelper.isShowDebug)
				Log.v(TAG, "IABHelperActivity.onCreate getBuyIntent try");
			// Uses billing API version 3 and product type "inapp", and passes orderID as the
			// developer payload.
			Bundle buyIntentBundle = IABHelper.Singleton.mService.getBuyIntent(
					3, getPackageName(), itemKey, "inapp", orderID);
			int response = buyIntentBundle
					.getInt("RESPONSE_CODE");
			if(IABHelper.isShowDebug)
				Log.v(TAG, "IABHelperActivity.onCreate getBuyIntent response="
						+ response);
			// In billing API v3, 0 means OK; any other code becomes an exception whose message
			// carries it, e.g. "getBuyPending response=7".
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");

				// The 1001 here must match the check in onActivityResult; the empty Intent and the
				// three zeros add no fill-in data or flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), 0, 0, 0);

			} else {
				IABData dataValue = new IABData();
				dataValue.type = IABData.Request.getBuyIntent;
				dataValue.exception = new Exception("getBuyPending response="
						+ response);
				dataValue.parent.OnResponse(dataValue);
				finish();
			}
		} catch (Exception e) {
			if(IABHelper.isShowDebug)
				Log.v(TAG, "IABHelperActivity.onCreate Exception = "
					+ e.getMessage());

			IABData dataValue = new IABData();
			dataValue.type = IABData.Request.getBuyIntent;
			dataValue.exception = e;
			dataValue.parent.OnResponse(dataValue);
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(IABHelper.isShowDebug)
			Log.v(TAG, "IABHelperActivity.onActivityResult ");

		if (requestCode == 1001) {
			if(IABHelper.isShowDebug)
				Log.v(TAG,
					"IABHelperActivity.onActivityResult  requestCode = 1001");
			if (resultCode == Activity.RESULT_OK) {
				if(IABHelper.isShowDebug)
					Log.v(TAG, "IABHelperActivity.onActivityResult  resultCode = RESULT_OK");
				// Play returns the purchase JSON and its signature under these extras; both are
				// kept raw next to the parsed JSON.
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				IABData dataValue = new IABData();
				dataValue.type = IABData.Request.getBuyIntent;
				try {
					EasyJson jsonData = new EasyJson(new JSONObject(
							purchaseData));
					dataValue.res_getBuyIntent_data = jsonData;
					dataValue.res_getBuyIntent_purchaseData = purchaseData;
					dataValue.res_getBuyIntent_dataSignature = dataSignature;

					if(IABHelper.isShowDebug)
						Log.v(TAG, "IABHelperActivityResult BeforeResponse");

					ArrayList<String> skuList = new ArrayList<String>();

					// A one-item list holding the purchase's productId restricts the details
					// lookup to the product just bought.
					skuList.add(jsonData.DecodeStr("productId", "unknown"));

					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					// The details are attached to the same response, so the caller gets purchase
					// and product details in a single callback.
					dataValue.res_getSkuDetails_detailsList = IABHelper.Singleton.mService
							.getSkuDetails(3, getPackageName(), "inapp",
									querySkus)
							.getStringArrayList("DETAILS_LIST");
					Log.v(TAG, "IABHelperActivityResult detailsList.size=" + dataValue.res_getSkuDetails_detailsList.size());
					dataValue.parent.OnResponse(dataValue);
					finish();
					if(IABHelper.isShowDebug)
						Log.v(TAG, "IABHelperActivityResult Finish!");

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					dataValue.exception = e;
					dataValue.parent.OnResponse(dataValue);
					finish();
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					dataValue.exception = e;
					dataValue.parent.OnResponse(dataValue);
					finish();
				}
			} else {
				// Cancellation and other non-OK codes become an exception, e.g. a user cancel
				// gives "onActivityResult ResultCode=0".
				if(IABHelper.isShowDebug)
					Log.v(TAG,
						"IABHelperActivity.onActivityResult  resultCode != RESULT_OK");
				IABData dataValue = new IABData();
				dataValue.type = IABData.Request.getBuyIntent;
				dataValue.exception = new Exception(
						"onActivityResult ResultCode=" + resultCode);
				dataValue.parent.OnResponse(dataValue);
				finish();
			}
		}

	}

}
