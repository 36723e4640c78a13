/*
 * Wraps in-app billing for a Unity player. Init chooses Google Play or the Samsung store, tells
 * Unity and ParanoidBillingManager which one is in use, then either binds the Google billing
 * service or obtains a Samsung IAP helper, and reports the outcome through initCallBack. Each
 * request method stores one pending callback in listener, then either hands an IABData request to
 * an IABAsyncTask or launches IABHelperActivity for a purchase; OnResponse clears that callback
 * and invokes it. A new request overwrites listener, so only one request can be outstanding at a
 * time, and Init must run before any request.
 */
package com.dalsalix.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dalsalix.billing.ParanoidBillingManager;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class IABHelper {
	/**
	 * Set by Init so that IABHelperActivity can reach mService without a reference being passed
	 * through the Intent.
	 */
	static public IABHelper Singleton;
	public static String TAG = "ParanoidBilling";
	public static boolean isShowDebug = false;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; in Samsung mode no
	 * binding is made, so it stays null.
	 */
	public IInAppBillingService mService;
	/**
	 * Assign this before calling Init, because Init can report its result synchronously from
	 * inside the call.
	 */
	public IABCallBack initCallBack;
	public String PackageName;
	private Activity activity;
	private IABAsyncTask tempTask;

    /**
     * Callback for the single outstanding request; each request method replaces it and OnResponse
     * clears it.
     */
    private IABCallBack listener;
    public boolean isSamsungStore = false;
    public SamsungIapHelper samsungIapHelper;
    
    private ServiceConnection mServiceConn;

    public void Init(final String packageNameValue, Activity activityValue, boolean isShowDebug, boolean isGalaxyTestMode) {
        Singleton = this;
        IABHelper.isShowDebug = isShowDebug;
        this.PackageName = packageNameValue;
        this.activity = activityValue;

        PackageManager manager = activityValue.getApplicationContext().getPackageManager();
        String installerPackageName = manager.getInstallerPackageName(activityValue.getApplicationContext().getPackageName());
        Log.d(TAG, "Initialize IABHelper");
        // The Samsung store is chosen when the Galaxy Store package installed the app; the next
        // check also forces it when isGalaxyTestMode is set, even on a Play install.
        if (installerPackageName != null && installerPackageName.equals("com.sec.android.app.samsungapps")) {
            Log.d(TAG, "Divide Samsung/Google Store");
            this.isSamsungStore = true;
            UnityPlayer.UnitySendMessage("ParanoidBilling", "SetSamsungStoreMode", "true");
        }
        if(isGalaxyTestMode) {
            Log.d(TAG, "IABHelper GalaxyTestMode");
            this.isSamsungStore = true;
        }
        if(this.isSamsungStore) {
            UnityPlayer.UnitySendMessage("ParanoidBilling", "SetSamsungStoreMode", "true");
        }
        // Publishes the chosen store as a static so that ParanoidBillingManager can branch on it.
        ParanoidBillingManager.currentMarketType = this.isSamsungStore ? ParanoidBillingManager.SAMSUNG_STORE : ParanoidBillingManager.GOOGLE_STORE;


        Log.v(TAG,"[IABHelper.Init] Initializing!!");

        // Success is reported with an empty IABData, meaning no exception, once the binder
        // arrives; a disconnect only clears mService and sends no callback.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                Log.v(TAG,"[IABHelper.Init] onServiceConnected");
                mService = IInAppBillingService.Stub.asInterface(service);

                IABData resData = new IABData();
                if(IABHelper.this.initCallBack != null)
                    IABHelper.this.initCallBack.OnIABCallBack(resData);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(TAG,"[IABHelper.Init] onServiceConnected not connected!");
                mService = null;
            }
        };


        if (!this.isSamsungStore) {
            // setPackage makes the intent explicit, which newer Android versions require for
            // bindService.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            // A false return means no connection callback will follow, so the failure is reported
            // here with an exception set.
            if (!activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
                IABData resData = new IABData();
                resData.exception = new Exception("onIABHelper Init failed bindService");
                if (this.initCallBack != null)
                    this.initCallBack.OnIABCallBack(resData);
            }
        } else {
            Log.d(TAG, "Initialize Samsung Store");
            // 0 runs the commercial mode, 1 the test mode
            int samsungIAPMode = 0;
            if(isGalaxyTestMode)
                samsungIAPMode = 1;
            this.samsungIapHelper = SamsungIapHelper.getInstance(activityValue.getApplicationContext(), samsungIAPMode);
            if(samsungIapHelper == null) {
                Log.d(TAG, "samsungIapHelper null");
                IABData resData = new IABData();
                resData.exception = new Exception("Samsung IAP Init Failed");
                if (this.initCallBack != null) {
                    Log.d(TAG, "initCallBack null");
                    this.initCallBack.OnIABCallBack(resData);
                }
            } else{
                // No binding is needed in Samsung mode, so success is reported immediately with an
                // empty IABData.
                IABData resData = new IABData();
                this.initCallBack.OnIABCallBack(resData);
            }
        }
    }

    /**
     * Releases the Google service connection that Init created.
     */
    public void Destroy() {
        activity.unbindService(mServiceConn);
    }

    /**
     * Queues a getSkuDetails request for the given product IDs; the result reaches callback
     * through OnResponse.
     */
    public void InitItemInfoFromGooglePlay(ArrayList<String> itemList, IABCallBack callback) {
        this.listener = callback;
        IABData data = new IABData();
        data.type = IABData.Request.getSkuDetails;
        data.req_getSkuDetail_ItemList = itemList;
        tempTask = new IABAsyncTask();
        tempTask.execute(data);
    }

    // Starts the purchase activity on the UI thread.
    public void PerformPurchaseFlowForAndroid(final String orderID,
                                              final String itemKey, IABCallBack callback) {
        this.listener = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(IABHelper.isShowDebug)
                    Log.v(TAG, "PerformPurchase=" + orderID + " Key="
                            + itemKey);
                // IABHelperActivity reads these two extras and uses them to request the buy
                // intent.
                Intent purchaseIntent = new Intent(activity,
                        IABHelperActivity.class);
                if(IABHelper.isShowDebug)
                    Log.v(TAG, "IABHelper OrderID=" + orderID);
                purchaseIntent.putExtra("orderID", orderID);
                purchaseIntent.putExtra("itemKey", itemKey);
                activity.startActivity(purchaseIntent);
            }

        });

    }

    /**
     * Queues a getPurchases request; the owned items come back to callback through OnResponse.
     */
    public void GetPurchasedList(IABCallBack callback) {
        this.listener = callback;
        IABData data = new IABData();
        data.type = IABData.Request.getPurchases;
        tempTask = new IABAsyncTask();
        tempTask.execute(data);
    }

    /**
     * Nothing is filled in here, so the caller must set data's type and its fields before calling.
     */
    public void ConsumeItem(IABData data, IABCallBack callback) {
        this.listener = callback;
        tempTask = new IABAsyncTask();
        tempTask.execute(data);
    }

    /**
     * Clearing listener before the call lets the callback start a new request whose listener will
     * not be wiped afterwards; call this only while a request is pending, since temp is invoked
     * without a null check.
     */
    public void OnResponse(IABData resultData) {
        tempTask = null;
        IABCallBack temp = this.listener;
        this.listener = null;

        temp.OnIABCallBack(resultData);
    }
}
