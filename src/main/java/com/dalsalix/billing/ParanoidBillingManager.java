/*
 * Runs one in-app purchase at a time through a billing server and either the Google or the Samsung
 * store, and reports results to Unity as JSON messages. A BuyItem session asks the server for an
 * order ID, starts the store payment, and sends the resulting token or purchase ID back to the
 * server for verification. On the Google path the item is then consumed, and only after that does
 * the session's delegate receive the session and turn it into a Unity message. The current session
 * and its delegate are held in static fields that PerformCallback clears before the delegate runs.
 * After store setup, the Unity init path fetches owned Google purchases, sends them to the server
 * in one batch, and consumes those the server marks as processed.
 */
package com.dalsalix.billing;

import android.app.Activity;
import android.util.Log;

import com.dalsalix.iab.IABCallBack;
import com.dalsalix.iab.IABData;
import com.dalsalix.iab.IABHelper;
import com.dalsalix.network.HttpCallBack;
import com.dalsalix.network.HttpNetworkHandler;
import com.dalsalix.network.HttpRequest;
import com.dalsalix.network.HttpResponse;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParanoidBillingManager {
    /**
     * Server URL used by every HttpRequest built here; UnityInit sets it from its URL argument.
     */
    public static String BILLING_SERVER_ADDR;
    /**
     * Assigned to each request's encKey; UnityInit stores null when it receives an empty key.
     */
    public static String KEY;
    public static String TAG = "ParanoidBilling";
    /**
     * Sent as marketType in every server request built in this class.
     */
    public static int currentMarketType = 0;
    public static int GOOGLE_STORE = 0;
    public static int SAMSUNG_STORE = 3;

    /**
     * Decides whether exception messages reach Unity in ErrMsg or are replaced by an empty string.
     */
    public static boolean isShowDebug = false;

    public IABHelper iapHelper;
    private boolean isInitialized = false;

    //현재 진행중인 Session정보
    private static ParanoidBillingSession currSession;
    private static ParanoidBillingSessionDelegate listener;
    /**
     * Receives the outcome of store setup from the callback installed in Init.
     */
    private ParanoidBillingSessionDelegate initCallback;

    /**
     * First step of a BuyItem session: it checks the request, then posts getOrderID and continues
     * in responseGetOrderID. A memberID of "0" or an empty saleID ends the session at once with an
     * exception.
     */
    public void GetOrderIDForPurchase(){
        String memberID = currSession.req_buyItem_memberID;
        String saleID = currSession.req_buyItem_saleID;

        //membderID와 saleID에 대한 유효성 검사 후 오류가 있을경우 예외처리를
        if( "0".equals(memberID) || saleID.length() <= 0 ){
            currSession.exception = new Exception("Input memberID and saleID!");
            PerformCallback();
            return;
        }

        HttpRequest req = new HttpRequest("getOrderID");
        req.Url = BILLING_SERVER_ADDR;
        req.Data.EncodeStr("memberNo", memberID);
        req.Data.EncodeStr("itemKey", saleID);
        req.Data.EncodeInt("marketType", currentMarketType);
        req.encKey = KEY;

        HttpNetworkHandler.Send( req, responseGetOrderID);
    }

    /**
     * On success it stores the server's orderID in the session and starts the payment with the
     * store chosen by iapHelper. The itemKey is read back from the request, so it is the saleID
     * that was sent.
     */
    HttpCallBack responseGetOrderID = new HttpCallBack() {
        @Override
        public void OnResponse( HttpRequest req, HttpResponse res ){
            //OrderID 요청시 예외가 발생하는 경우
            if( res.exception != null ){
                currSession.exception = res.exception;
                PerformCallback();
                return;
            }
            //OrderID 요청시 에러코드가 존재하는 경우
            int errorCode = res.Data.DecodeInt("Err", 0);

            if(errorCode != 0){
                currSession.exception = new Exception("Err="+errorCode);
                PerformCallback();
                return;
            }

            Log.v(TAG, "JSON=" + res.rawStr);

            // If the response has no orderID, the empty default is stored and the purchase still
            // starts.
            String orderID = res.Data.DecodeResStr("orderID", "");
            //SessionData에 서버호출정보를 저장
            currSession.res_orderID = orderID;

            String itemKey = req.Data.DecodeStr("itemKey","");
            if(!iapHelper.isSamsungStore) {
                //iapHelper 객체를 통해서 구글 스토어에 구매요청
                iapHelper.PerformPurchaseFlowForAndroid(orderID, itemKey, responseStartPurchaseForAndroid);
            }
            else {
                iapHelper.samsungIapHelper.startPayment(itemKey, true, responseStartPurchaseForSamsung);
            }
        }
    };

    //OrderID에 대한 Verify요청시 실패 했을경우 서버에서 처리가 되지않았으니 GP와 Consume를 수행하지 않음
    HttpCallBack responseVerifyOrderID = new HttpCallBack() {
        @Override
        public void OnResponse( HttpRequest req, HttpResponse res ) {
            if (res.exception != null) {
                currSession.exception = res.exception;
                PerformCallback();
                return;
            }

            int errorCode = res.Data.DecodeInt("Err", 0);
            Log.v(TAG, "responseVerifyOrderID errorCode : " + errorCode);

            if(errorCode != 0){
                currSession.exception = new Exception("Err="+errorCode);
                PerformCallback();
                return;
            }

            //OrderID Veirfy요청시 Consume하는 구조이므로 iapHelper를 통해 item consume
            if(iapHelper.isSamsungStore) {
                Log.v(TAG, "Samsung Verify Complete");
                PerformCallback();
                return;
            }

            // DiaCnt is only logged; nothing in the session or in the Unity result records it.
            Log.v(TAG, "ConsumeProduct! Dia=" + res.Data.DecodeResInt("DiaCnt", 0));

            IABData iabData = new IABData();
            iabData.type = IABData.Request.consumePurchase;
            iabData.req_consumePurchase_purchaseToken = req.Data.DecodeStr( "purchaseToken", "");
            iapHelper.ConsumeItem(iabData, responseConsumePurchaseForAndroid);
        }
    };

    /**
     * Bridges store setup to Unity. A setup failure goes out as Err 1 with its message. Samsung
     * reports Err 0 right away. Google first restores owned purchases through
     * responseGetPurchaseList.
     */
    ParanoidBillingSessionDelegate callbackUnityInit = new ParanoidBillingSessionDelegate() {
        @Override
        public void OnSessionResponse( ParanoidBillingSession sessionData) {
            Log.v(TAG, "UnityInit");
            if (sessionData.exception != null) {
                SendUnityError( 1, sessionData.exception.getMessage() );
                return;
            }

            if(iapHelper.isSamsungStore) {
                SendUnityError(0, "");
                return;
            }

            iapHelper.GetPurchasedList(responseGetPurchaseList);
        }
    };

    /**
     * Turns a finished BuyItem session into the Unity success payload, or into Err 1. The Samsung
     * path never assigns res_dataSignature or res_skuDetails in this class, so those keys carry
     * whatever the session holds.
     */
    ParanoidBillingSessionDelegate responseBuyItem = new ParanoidBillingSessionDelegate() {
        @Override
        public void OnSessionResponse( ParanoidBillingSession sessionData) {
            if (sessionData.exception != null) {
                if(isShowDebug)
                    SendUnityError( 1, sessionData.exception.getMessage() );
                else
                    SendUnityError( 1, "" );

                return;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put( "Err", 0 );
                if(!iapHelper.isSamsungStore)
                    jsonObject.put( "Store", "Google" );
                else
                    jsonObject.put( "Store", "Samsung" );

                jsonObject.put( "OrderID", sessionData.res_orderID );
                jsonObject.put( "PurchaseData", sessionData.res_purchaseData );
                jsonObject.put( "DataSignature", sessionData.res_dataSignature );
                jsonObject.put( "SkuDetails", sessionData.res_skuDetails );
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SendUnityResult(jsonObject);

            Log.v(TAG, "UnityBuyItem finished.");
        }
    };

    // 애플리케이션이 런칭되면서 구글 스토어에서 구매내역을 가져온 이후 서버에 넘겨주는 구조
    int curIndex = 0;
    ArrayList<String> tokens = new ArrayList<String>();
    ArrayList<Boolean> processedList = new ArrayList<Boolean>();

    HttpCallBack responseVerifyMultipleID = new HttpCallBack() {
        @Override
        public void OnResponse(HttpRequest req, HttpResponse res) {
            if( res.exception != null ){
                if(isShowDebug)
                    SendUnityError( 1, res.exception.getMessage() );
                else
                    SendUnityError( 1, "" );

                return;
            }
            int errorCode = res.Data.DecodeInt( "Err", 0 );
            if( errorCode != 0 ){
                SendUnityError( errorCode, "" );
                return;
            }

            // ProcessState is split on commas, and each entry equal to "1" becomes true. For
            // example, "1,0,1" with three tokens gives [true, false, true], so tokens 0 and 2 are
            // consumed and token 1 is skipped. An empty string splits to one entry and yields
            // [false].
            String processedListStr = res.Data.DecodeResStr(  "ProcessState", "" );
            Log.v(TAG, "ProcessState=" + processedListStr );
            String[] splittedProcessedList = processedListStr.split( "," );
            processedList.clear();

            for( int i = 0; i < splittedProcessedList.length; i++ ){
                if( splittedProcessedList[i].equals( "1" ) )
                    processedList.add(true);
                else
                    processedList.add(false);
            }

            ConsumeLoop();

        }

        /**
         * 재귀방식으로 처리하였음.
         */
        void ConsumeLoop(){
            if( curIndex < tokens.size() ){
                if( curIndex >= processedList.size() || !processedList.get( curIndex ) ){
                    curIndex++;
                    ConsumeLoop();
                } else
                {
                    IABData iabData = new IABData();
                    iabData.type = IABData.Request.consumePurchase;
                    iabData.req_consumePurchase_purchaseToken = tokens.get( curIndex );
                    iapHelper.ConsumeItem( iabData, new IABCallBack() {
                        @Override
                        public void OnIABCallBack(IABData resultData) {
                            if (resultData.exception != null) {
                                curIndex++;
                                ConsumeLoop();
                                return;
                            }

                            Log.v(TAG, "ConsumeProduct Success!!!");
                            curIndex++;
                            ConsumeLoop();
                        }
                    });
                }
            }
            else
            {
                Log.v( TAG, "ConsumeProduct Finished!!!!!" );
                SendUnityError( 0, "" );
                tokens.clear();
                curIndex = 0;
            }
        }
    };

    /**
     * IAB 설정 클래스의 응답함수로 할당되어 있다.
     * Json으로 상품 정보를 받아서 Consume 처리를 서버에게 넘겨주는 역할
     */
    IABCallBack responseStartPurchaseForAndroid = new IABCallBack() {
        @Override
        public void OnIABCallBack(IABData resultData) {
            if (resultData.exception != null) {
                currSession.exception = resultData.exception;
                PerformCallback();
                return;
            }

            currSession.res_purchaseData = resultData.res_getBuyIntent_purchaseData;
            currSession.res_dataSignature = resultData.res_getBuyIntent_dataSignature;
            currSession.res_skuDetails = resultData.res_getSkuDetails_detailsList.get(0);

            String purchaseToken = resultData.res_getBuyIntent_data.DecodeStr("purchaseToken", "");

            // An empty token ends the session before any server call.
            if( purchaseToken.length() <= 0 )
            {
                currSession.exception = new Exception("empty token error");
                PerformCallback();
                return;
            }
            HttpRequest req = new HttpRequest( "verifyOrderID" );

            req.Url = BILLING_SERVER_ADDR;
            req.Data.EncodeStr( "orderID", currSession.res_orderID );
            req.Data.EncodeStr( "purchaseToken", purchaseToken );
            req.Data.EncodeInt("marketType", currentMarketType);
            req.encKey = KEY;

            HttpNetworkHandler.Send( req, responseVerifyOrderID );
        }
    };

    /**
     * Success and failure both end the session here; on failure the exception is set first.
     */
    IABCallBack responseConsumePurchaseForAndroid = new IABCallBack() {
        @Override
        public void OnIABCallBack(IABData resultData) {
            if( resultData.exception != null ){
                currSession.exception = resultData.exception;
                PerformCallback();
                return;
            }

            Log.v(TAG, "ConsumeItem Success!!!");
            PerformCallback();
            return;
        }
    };

    /**
     * Gathers owned Google purchases and posts them as one JSON array to verifyOrderMultipleID.
     * When the parsed list is empty, it sends Err 0 at once and makes no server call.
     */
    IABCallBack responseGetPurchaseList = new IABCallBack() {
        @Override
        public void OnIABCallBack(IABData resultData) {
            if( resultData.exception != null ){
                if(isShowDebug)
                    SendUnityError( 1, resultData.exception.getMessage() );
                else
                    SendUnityError( 1, "" );

                return;
            }

            //구매내역이 없는 경우는 바로 콜백함수를 호출할수 있다.
            if( resultData.res_getPurchases_parsedPurchaseDataList.size() <= 0 ){
                SendUnityError(0, "");
                return;
            }

            JSONArray arrayData = new JSONArray();
            tokens.clear();

            // A raw entry that fails to parse, or that lacks purchaseToken, aborts the whole batch
            // with Err 1. tokens keeps any entries added before the failure until the next call
            // clears it.
            for( int i = 0; i < resultData.res_getPurchases_purchaseDataList.size(); i++ )
            {
                try
                {

                    JSONObject purchase = new JSONObject( resultData.res_getPurchases_purchaseDataList.get( i ) );
                    tokens.add( purchase.getString( "purchaseToken" ) );
                    arrayData.put( purchase );
                } catch (Exception e) {
                    if(isShowDebug)
                        SendUnityError( 1, e.getMessage() );
                    else
                        SendUnityError( 1, "" );

                    return;
                }
            }
            String orderDataJsonStr = arrayData.toString();
            Log.v(TAG, "orderDataJsonStr=" + orderDataJsonStr);
            HttpRequest req = new HttpRequest("verifyOrderMultipleID");
            req.Url = BILLING_SERVER_ADDR;
            req.encKey = KEY;
            req.Data.EncodeStr( "orderDataJsonStr", orderDataJsonStr );
            req.Data.EncodeInt("marketType", currentMarketType);
            HttpNetworkHandler.Send( req, responseVerifyMultipleID );

        }
    };


    // 구글 / 삼성 공용 콜백 함수 호출하는 구조
    private static void PerformCallback(){
        ParanoidBillingSessionDelegate temp = listener;
        ParanoidBillingSession tempSession = currSession;
        // callback 초기화
        listener = null;
        currSession = null;
        temp.OnSessionResponse( tempSession );

    }

    // ParanoidBillingManager 초기화 및 콜백함수 설정
    public void Init( String packageNameValue, Activity activityValue, boolean isShowDebug, boolean isSamsungStoreMode,
                          ParanoidBillingSessionDelegate callback ){
        // Installs the store-setup callback and then creates and starts IABHelper. The callback is
        // assigned before iapHelper.Init, so it is already in place whenever setup reports.
        initCallback = callback;

        Log.d( TAG, "initCallback is null ? - " + (initCallback == null) );
        ParanoidBillingManager.isShowDebug = isShowDebug;

        iapHelper = new IABHelper();

        Log.d( TAG, "ParanoidBilling new IABHelper" );
        // isInitialized becomes true only on success. In both cases initCallback gets a fresh
        // session that carries only the exception, if there is one.
        iapHelper.initCallBack = new IABCallBack() {
            @Override
            public void OnIABCallBack(IABData resultData) {
                Log.d( TAG, "ParanoidBilling OnIABCallBack" );

                ParanoidBillingSession sessionData = new ParanoidBillingSession();

                if (resultData.exception != null) {
                    sessionData.exception = resultData.exception;
                    initCallback.OnSessionResponse( sessionData );
                    return;
                }

                isInitialized = true;
                initCallback.OnSessionResponse( sessionData );
            }
        };
        iapHelper.Init(packageNameValue, activityValue, isShowDebug, isSamsungStoreMode);
    }

    /**
     * Only BuyItem starts any work. A session of another type stays stored as currSession, and
     * later requests are rejected until PerformCallback runs.
     */
    public void PerformSession( ParanoidBillingSession reqSession, ParanoidBillingSessionDelegate callback ){
        //currSession가 안끝났을 경우 예외처리
        if( currSession != null ){
            // The rejection goes straight to the new callback with its own session, and the
            // running session and listener are left untouched.
            reqSession.exception = new Exception("Session name=" + currSession.sessionType.toString() + " already in!");
            callback.OnSessionResponse( reqSession );
            return;
        }

        //현재 호출된 리스너와 Session 저장.
        listener = callback;
        currSession = reqSession;
        //수행될 기능에 대한 처리 수행
        switch( currSession.sessionType ){
            case BuyItem:
                GetOrderIDForPurchase();
                break;
            default: break;
        }
    }

    /**
     * 삼성 결제 결과를 받는 응답함수임.
     */
    OnPaymentListener responseStartPurchaseForSamsung = new OnPaymentListener() {
        @Override
        public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
            if( errorVo != null && errorVo.getErrorCode() == 0 ){
                currSession.res_purchaseData = purchaseVo.getJsonString();
                String samsungPurchaseId = purchaseVo.getPurchaseId();

                if( samsungPurchaseId.length() <= 0 )
                {
                    currSession.exception = new Exception("empty token error");
                    PerformCallback();
                    return;
                }

                HttpRequest req = new HttpRequest( "verifyOrderID" );
                req.Url = BILLING_SERVER_ADDR;
                req.Data.EncodeStr( "OrderID", currSession.res_orderID );
                req.Data.EncodeStr( "verifyUrl", purchaseVo.getVerifyUrl() );
                req.Data.EncodeStr( "purchaseID", samsungPurchaseId );
                req.Data.EncodeInt("marketType", currentMarketType);
                req.encKey = KEY;

                HttpNetworkHandler.Send( req, responseVerifyOrderID);

                String paymentResult = "";
                if ( errorVo != null ) {
                    paymentResult += errorVo.dump() + "\n\n";
                }

                if ( purchaseVo != null ) {
                    paymentResult += purchaseVo.dump();
                }


                Log.e("Purchase", paymentResult);

            }else{
                // Any other payment outcome ends the session with a generic exception.
                currSession.exception = new Exception("Error");
                PerformCallback();
            }//if(errorCode)
        }
    };

    /**
     * Unity에서 호출하는 초기화 API (UnityEntry)
     */
    public void UnityInit( String URL
                            , String Key
                            , String IsShowDebug
                            , String IsSamsungStoreTestMode ) {
        // The flags arrive as strings, and only the exact value "true" turns them on. isShowDebug
        // is never set back to false here, so an earlier true remains in effect.
        Log.v(TAG, "isShowDebug=" + IsShowDebug +  "isSamsungStoreTestModce=" + IsSamsungStoreTestMode);
        if (IsShowDebug.equals("true"))
            isShowDebug = true;
        boolean isSamsungStoreMode = false;
        if (IsSamsungStoreTestMode.equals("true"))
            isSamsungStoreMode = true;

        BILLING_SERVER_ADDR = URL;
        // An empty Key is stored as null rather than as an empty string.
        if( Key.length() > 0 ){
            KEY = Key;
        }else{
            KEY = null;
        }

        if(isShowDebug)
            Log.v(TAG, "ShowCurrent Setting isShowDebug : " + isShowDebug + " isSamsungStoreMode : " + isSamsungStoreMode + " URL=" + URL);

        // Takes the activity and package name from Unity's current activity and hands them to
        // Init, with callbackUnityInit as the init callback.
        Activity activity = UnityPlayer.currentActivity;
        String packageName = activity.getPackageName();

        Init( packageName, activity, isShowDebug, isSamsungStoreMode, callbackUnityInit );
    }

    /**
     * 아이템 구매시 이용하는 API (UnityEntry)
     */
    public void UnityBuyItem( String memberID, String saleID ){
        //unity 요청데이터
        Log.v(TAG, "UnitBuyItem start. memberID=" + memberID + " saleID=" + saleID);

        // Builds a BuyItem session from the Unity arguments; its result reaches Unity through
        // responseBuyItem.
        ParanoidBillingSession session = new ParanoidBillingSession();
        session.req_buyItem_memberID = memberID;
        session.req_buyItem_saleID = saleID;
        session.sessionType = ParanoidBillingSession.Type.BuyItem;

        // 콜백함수 설정.
        PerformSession(session, responseBuyItem);
    }

    /**
     * Success and error payloads share the same Unity receiver and method, and they are told apart
     * by the Err field.
     */
    void SendUnityResult( JSONObject jsonObject ){
        Log.d( TAG, "ParanoidBilling SendUnityResult" );
        UnityPlayer.UnitySendMessage("ParanoidBilling", "OnSDKResult", jsonObject.toString());
    }

    // 유니티에 전달하는 에러 데이터 형식
    void SendUnityError( int errCode, String errMsg ){
        // Err 0 from this method also signals success for init and for the purchase restore. If
        // building the JSON fails, a fixed fallback string is sent, and then the partly built
        // object is sent as well.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put( "Err", errCode );
            jsonObject.put( "ErrMsg", errMsg );
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d( TAG, "ParanoidBilling SendUnityError" );
            UnityPlayer.UnitySendMessage("ParanoidBilling", "OnSDKResult", "{ Err: 1 }" );
        }
        SendUnityResult(jsonObject);
    }
}
