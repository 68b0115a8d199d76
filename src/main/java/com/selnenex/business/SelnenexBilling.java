package com.selnenex.business;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SelnenexBilling {

    /**
     * The one live instance, set by the static Init and cleared by Dispose; a null value lets the
     * next Init build a fresh instance.
     */
    private static SelnenexBilling currentBilling = null;
    private Activity activity;
    private Context context;
    private BillingClient billingClient;
    /**
     * Product id to details, filled by AddDetails; Purchase() refuses any id that is not a key
     * here.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private Map<String, Purchase> purchaseMap = new HashMap<>();
    boolean isDisposed = false;
    boolean isInit = false;
    /**
     * Set only on the first successful connection, never cleared; ReConnect does nothing until it
     * is true.
     */
    boolean initConnect = false;
    /**
     * True from the moment ReConnect schedules an attempt until a successful connection calls
     * ResetConnectData.
     */
    boolean reConnecting = false;
    /**
     * Multiplier for retry delays; both retry paths raise it before scheduling, and
     * ResetConnectData sets it back to 1.
     */
    int reConnectCount = 1;
    /**
     * Set once a restore query of that product type returns OK; later restores then skip that
     * query.
     */
    boolean isInappRestored = false;
    boolean isSubRestored = false;
    public static SelnenexBilling getCurrentBilling() {
        return currentBilling;
    }

    /**
     * Static, so the id lists outlive Dispose and are shared by the next instance.
     */
    static String[] inappids = null;
    static String[] subids = null;

    /**
     * Private, so instances are only made through the static Init.
     */
    private SelnenexBilling() {

    }

    /**
     * Levels: 0 is debug, 1 is warning, and 2 or any other value is error, all under the tag
     * SelnenexIAP.
     */
    public static void Log(int logLevel, String logString) {
        switch (logLevel) {
            case 0:
                Log.d("SelnenexIAP", logString);
                break;
            case 1:
                Log.w("SelnenexIAP", logString);
                break;
            case 2:
                Log.e("SelnenexIAP", logString);
                break;
            default:
                Log.e("SelnenexIAP", logString);
                break;
        }

    }

    /**
     * Only the first call while no instance exists does anything; later calls are ignored, ids
     * included. The ids are split on commas without trimming, so "a, b" gives "a" and " b". The
     * activity serves both as the billing context and as the activity that launches purchase
     * flows.
     */
    public static void Init(Activity activity, String inappids, String subids) {
        Log(0, "SelnenexBilling Init");
        Log(0, "inAppids = " + inappids);
        Log(0, "subIds = " + subids);
        // Locking on the class keeps two concurrent calls from both seeing null and building two
        // instances.
        synchronized (SelnenexBilling.class) {
            if (currentBilling == null) {
                currentBilling = new SelnenexBilling();
                // A null or empty string leaves the static array unchanged, so ids from an earlier
                // Init stay in effect.
                if (inappids != null && inappids.length() > 0) {
                    SelnenexBilling.inappids = inappids.split(",");
                }
                if (subids != null && subids.length() > 0) {
                    SelnenexBilling.subids = subids.split(",");
                }
                currentBilling.activity = activity;
                currentBilling.context = activity;
                currentBilling.Init();
            }
        }
    }

    public void Dispose() {
        // The singleton is cleared first, so getCurrentBilling returns null and a later Init
        // builds a new instance. The connection is ended after that, and ReConnect refuses a
        // disposed instance.
        currentBilling = null;
        isDisposed = true;
        DisConnect();
    }

    private void Init() {
        // 防止重复初始化
        if (isInit) {
            return;
        }
        isInit = true;
        // Purchase updates from the flows started by Purchase() go to this listener. Pending
        // purchases are enabled, so purchases can arrive in PENDING state; AddPurchase and the
        // Unity queries skip those.
        billingClient = BillingClient.newBuilder(context).setListener(new SelnenexPurchasesUpdatedListener(this)).enablePendingPurchases().build();
        InitBillingConnection();
    }

    /**
     * Shared by the initial connection and by ReConnect, so a success on either path clears the
     * retry state for both.
     */
    void ResetConnectData() {
        reConnecting = false;
        reConnectCount = 1;
    }

    /**
     * Last failure code reported to Unity. It starts at 0, the value of OK, so the first failure
     * with any other code is always reported.
     */
    int billingConnectionCode;
    void InitBillingConnection() {
        Log(0, "InitBillingConnection");
        ConnectBilling(new SelnenexEvent<Object>() {
            public void apply(int code, Object data, String errorString) {
                if (code == BillingClient.BillingResponseCode.OK) {
                    initConnect = true;//初次初始化标识,防止重连成功后也重置这个
                    Log(0, "Billing Connected.");
                    ResetConnectData();
                    // Details must be loaded before Purchase() can start a flow, because
                    // Purchase() rejects any id missing from productDetailsMap. The order is
                    // connection, in-app details, subscription details, then onInitSuccess.
                    InitConsumableDetails();
                } else {
                    reConnectCount = reConnectCount + 1;
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The retry runs on the Timer's own background thread, not on the
                            // thread that started Init.
                            InitBillingConnection();
                        }
                    };
                    Timer connectTimer = new Timer();
                    // reConnectCount is raised before scheduling, so the first retry waits 20 s,
                    // then 30 s, then 40 s, growing by 10 s per failure until a success calls
                    // ResetConnectData. Each retry uses a fresh Timer.
                    connectTimer.schedule(timerTask, reConnectCount * 10 * 1000);
                    // Repeated failures with the same code are reported once. For example, codes
                    // 3, 3, 3 send one onInitFail, while 3 then 2 send two. A success does not
                    // reset the stored code.
                    if (billingConnectionCode != code) {
                        billingConnectionCode = code;
                        onInitFail(code, "InitBillingConnection_Fail", errorString);
                    }
                }
            }
        });
    }

    /**
     * Last reported failure code of the in-app detail query, used the same way as
     * billingConnectionCode.
     */
    int consumableDetailsCode;
    void InitConsumableDetails() {
        Log(0, "InitConsumableDetails.");
        // With no in-app ids, QueryProductDetailsAsync replies OK with null data at once, so
        // AddDetails only logs and the chain moves straight on to subscriptions.
        QueryProductDetailsAsync(inappids, BillingClient.ProductType.INAPP, new SelnenexEvent<List<ProductDetails>>() {
            @Override
            public void apply(int code, List<ProductDetails> productDetails, String error) {
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log(0, "QueryProductDetails Success.");
                    AddDetails(productDetails);
                    InitSubDetails();
                } else {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            InitConsumableDetails();
                        }
                    };
                    Timer timer = new Timer();
                    // Unlike the connection retry, this delay stays fixed at 10 s and the query is
                    // retried without limit until it returns OK.
                    timer.schedule(timerTask, 10 * 1000);
                    if (consumableDetailsCode != code) {
                        consumableDetailsCode = code;
                        onInitFail(code, "InitConsumableDetails_Fail", error);
                    }
                }
            }
        });
    }

    int subDetailsCode;
    void InitSubDetails() {
        // No subscription ids means nothing to query, so initialisation finishes at once, and
        // onInitSuccess is sent from the in-app callback.
        if (subids == null || subids.length == 0) {
            OnInitDone();
            return;
        }
        Log(0, "InitSubDetails.");
        QueryProductDetailsAsync(subids, BillingClient.ProductType.SUBS, new SelnenexEvent<List<ProductDetails>>() {
            @Override
            public void apply(int code, List<ProductDetails> productDetails, String error) {
                if (code == BillingClient.BillingResponseCode.OK) {
                    Log(0, "QueryProductDetails Success.");
                    AddDetails(productDetails);
                    OnInitDone();
                } else {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            InitSubDetails();
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 10 * 1000);
                    if (subDetailsCode != code) {
                        subDetailsCode = code;
                        onInitFail(code, "InitSubDetails_Fail", error);
                    }
                }
            }
        });
    }

    /**
     * The data field carries the name of the step that failed, such as "InitSubDetails_Fail", and
     * the message has no seqId.
     */
    void onInitFail(int code, Object data, String errorString) {
        SendCallBack("onInitFail", code, data, errorString, null);
    }

    void OnInitDone() {
        // Every details entry loaded so far is listed, including those added earlier by
        // UnityQueryProductDetails. The order follows HashMap iteration and is not fixed.
        List<ProductDetails> list = new ArrayList<>();
        list.addAll(productDetailsMap.values());
        SendCallBack("onInitSuccess", BillingClient.BillingResponseCode.OK, GetProductDetailJsonList(list), "Init Success.", null);
    }

    public List<JSONObject> GetProductDetailJsonList(List<ProductDetails> productDetails) {
        // Details whose JSON build fails come back as null and are left out, so the list can be
        // shorter than the input.
        List<JSONObject> jsonObjects = new ArrayList<>();
        for (ProductDetails details : productDetails) {
            JSONObject json = GetProductDetailJson(details);
            if (json != null) {
                jsonObjects.add(json);
            }
        }
        return jsonObjects;
    }

    public JSONObject GetProductDetailJson(ProductDetails details) {
        // Any exception while reading the details, for example absent one-time offer details,
        // makes the method print the trace and return null instead of a partly filled object.
        JSONObject json = new JSONObject();
        try {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
            json.put("productId",details.getProductId());
            json.put("productType",details.getProductType());
            json.put("name",details.getName());
            json.put("description",details.getDescription());
            json.put("title", details.getTitle());
            json.put("formattedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());
            // Micros are millionths of the currency unit; 1990000 means 1.99.
            json.put("priceAmountMicros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
            json.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject GetPurchaseJson(Purchase purchase) {
        if(purchase == null){
            return  null;
        }
        // Purchase() put the product id in the profile id and the caller's custom data in the
        // account id, so both are read back here.
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String productId = accountIdentifiers.getObfuscatedProfileId();
        String customData = accountIdentifiers.getObfuscatedAccountId();
        // The product's details must already be in productDetailsMap; otherwise an error is logged
        // and null is returned.
        ProductDetails details = GetProductDetails(productId);
        if(details != null){
            try {
                JSONObject json = GetProductDetailJson(details);
                // The detail fields come first and the purchase fields are added to the same
                // object, so one message carries product and purchase data together.
                if(json != null){
                    json.put("customData", customData);
                    json.put("orderId",purchase.getOrderId());
                    json.put("isAcknowledged",purchase.isAcknowledged());
                    json.put("purchaseState",purchase.getPurchaseState());
                    json.put("quantity",purchase.getQuantity());
                    json.put("purchaseTime",purchase.getPurchaseTime());
                    json.put("purchaseToken",purchase.getPurchaseToken());
                    json.put("developerPayload",purchase.getDeveloperPayload());
                    json.put("signature",purchase.getSignature());
                    json.put("originalJson",purchase.getOriginalJson());
                }
                // An exception from put is caught below and the method falls through to return
                // null.
                return json;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Log(2,"Cant found details. id = " + productId);
        }
        return null;
    }

    /**
     * The event is raw-typed, so callers get null data on every path. A failure comes back later
     * through the state listener, or at once as code 1 when startConnection throws.
     */
    void ConnectBilling(SelnenexEvent event) {
        Log(0,"ConnectServer");
        try {
            if (billingClient.isReady()) {
                Log(2, "Connection is ready.");
                // An existing connection counts as success without reconnecting. Any exception is
                // reported as code 1.
                event.apply(BillingClient.BillingResponseCode.OK,null,"Connection is ready.");
            }else{
                // The listener calls the event once the library reports the setup result.
                billingClient.startConnection(new SelnenexBillingStateListener(this,event));
            }
        }catch (Exception e){
            String error = e.toString();
            Log(2,error);
            event.apply(1,null,error);
        }
    }

    public void AddPurchase(List<Purchase> purchases) {
        // A null or empty list is ignored.
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : purchases) {
            AddPurchase(purchase);
        }
    }

    public void AddPurchase( Purchase purchase) {
        // Only PURCHASED purchases are stored; PENDING or other states are dropped.
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        String mapKey = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        // When a key already exists the first stored purchase is kept, so a second purchase of the
        // same product does not replace it until RemovePurchase clears the key.
        if(!purchaseMap.containsKey(mapKey)){
            purchaseMap.put(mapKey, purchase);
        }
    }

    public void RemovePurchase(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : purchases) {
            RemovePurchase(purchase);
        }
    }

    public void RemovePurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }
        // Removal is by key, so whichever purchase is stored for that product id is dropped, not
        // only this one.
        String mapKey = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        if(purchaseMap.containsKey(mapKey)){
            purchaseMap.remove(mapKey);
        }
    }


    public void AddDetails(List<ProductDetails> details) {
        if (details == null || details.isEmpty()) {
            Log(0,"details is null or empty ");
            return;
        }
        // The first details seen for an id are kept; later results for the same id, such as
        // refreshed prices, are ignored.
        for (ProductDetails productDetails : details) {
            String curId = productDetails.getProductId();
            if (!productDetailsMap.containsKey(curId)) {
                Log(0,"AddDetails Id = " + curId);
                productDetailsMap.put(curId, productDetails);
            }
        }
    }

    public ProductDetails GetProductDetails(String curId) {
        // A missing id gives null, which callers such as GetPurchaseJson and Purchase() check or
        // pass on.
        if (!productDetailsMap.containsKey(curId)) {
            return null;
        }
        return productDetailsMap.get(curId);
    }

    public boolean IsConnectRead(){
        // False before Init has built the client.
        if(billingClient == null){
            return false;
        }
        return billingClient.isReady();
    }

    public void DisConnect() {
        // Ends the connection without changing initConnect, so ReConnect can still be asked to
        // reconnect unless the instance was disposed.
        billingClient.endConnection();
    }

    /**
     * Reconnects in the background after the connection has dropped; it gives no result to the
     * caller or to Unity.
     */
    public void ReConnect() {
        //已销毁则不能重连
        if (isDisposed) {
            return;
        }
        //没有初始化，则不能在这里重连
        if (!initConnect) {
            return;
        }
        //正在重连，则不再重连
        if (reConnecting) {
            return;
        }
        //连接还在，则不必重连
        if (billingClient == null || billingClient.isReady()) {
            return;
        }
        //可以重连方式就在这里定义
        reConnecting = true;
        // Each new reconnect series starts again from the shortest delay.
        reConnectCount = 1;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log(0,"ReConnect");
                ConnectBilling(new SelnenexEvent<Object>() {
                    @Override
                    public void apply(int code, Object data, String errorString) {
                        if (code == BillingClient.BillingResponseCode.OK) {
                            Log(0, "Billing Connected.");
                            ResetConnectData();
                        } else {
                            reConnectCount = reConnectCount + 1;
                            TimerTask retryTask = new TimerTask() {
                                @Override
                                public void run() {
                                    ReConnect();
                                }
                            };
                            Timer connectTimer = new Timer();
                            // The count rises before scheduling, so the second wait is 40 s, the
                            // third 60 s, growing by 20 s per failure. While reConnecting is still
                            // true, ReConnect returns at once.
                            connectTimer.schedule(retryTask, reConnectCount * 20 * 1000);
                        }
                    }
                });
            }
        };
        Timer connectTimer = new Timer();
        // The first reconnect attempt waits 10 s.
        connectTimer.schedule(timerTask, 10 * 1000);
    }

    /**
     * Returns the launch response code, or 1 on a missing product or an exception. An OK code
     * means only that the flow opened; the purchase result reaches the listener built in Init.
     */
    public int Purchase(String curId, String customData) {
        try {
            Log(0, "productId =  " + curId + " customPayData = " + customData);
            // Products must have been loaded by initialisation or by UnityQueryProductDetails
            // first.
            if (!productDetailsMap.containsKey(curId)) {
                String error = "Can not found product detailses. productId = " + curId;
                Log(2, error);
                // The details are missing here, so GetProductDetailJson hits an exception on null,
                // returns null, and the message goes out without data.
                SendCallBack("OnPurchaseUpdated", 1, GetProductDetailJson(GetProductDetails(curId)), error, null);
                return 1;
            }
            ProductDetails productDetails = productDetailsMap.get(curId);


            BillingFlowParams.ProductDetailsParams.Builder prodParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            prodParams.setProductDetails(productDetails);
            //区分产品的类型
            if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
                List<ProductDetails.SubscriptionOfferDetails> details = productDetails.getSubscriptionOfferDetails();
                // A subscription with several offers always uses the first one in the list.
                if (details != null && !details.isEmpty()) {
                    //使用第一个折扣码
                    prodParams.setOfferToken(details.get(0).getOfferToken());
                }
            }
            BillingFlowParams.ProductDetailsParams prodDetailsParams = prodParams.build();
            List<BillingFlowParams.ProductDetailsParams> prodDetailsParamsList = new ArrayList<>();
            prodDetailsParamsList.add(prodDetailsParams);

            // The custom data and the product id ride along as the account and profile ids. Later
            // code reads the product id back from the profile id to key purchaseMap and to find
            // details for GetPurchaseJson.
            BillingFlowParams billingParams = BillingFlowParams.newBuilder().setObfuscatedAccountId(customData).setObfuscatedProfileId(curId).setProductDetailsParamsList(prodDetailsParamsList).build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
            int code = billingResult.getResponseCode();
            Log(0, "Open billingFlow code =" + code);
            // When the flow fails to open, Unity gets OnPurchaseUpdated with that code and the
            // product's detail JSON, with no purchase data.
            if (code != BillingClient.BillingResponseCode.OK) {
                SendCallBack("OnPurchaseUpdated", code, GetProductDetailJson(GetProductDetails(curId)), billingResult.getDebugMessage(), null);
            }else{
                // A static field on the listener class, set only when the flow opened.
                SelnenexPurchasesUpdatedListener.curProductId = curId;
            }
            return code;
        } catch (Exception e) {
            String error = e.toString();
            Log(2, error);
            // On an exception the message carries code 1 and the exception text but no product
            // data.
            SendCallBack("OnPurchaseUpdated", 1, null, error, null);
            return 1;
        }
    }

    /**
     * A null or empty id list replies OK with null data at once on the caller's thread, so callers
     * treat "nothing to query" as success. An exception while building the query replies code 1
     * with its text.
     */
    void QueryProductDetailsAsync(String[] curIds, String type, SelnenexEvent<List<ProductDetails>> event){
        if (curIds == null || curIds.length == 0) {
            if(event != null){
                event.apply(BillingClient.BillingResponseCode.OK, null,"The id list is empty.");
            }
            return;
        }
        try {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String curId : curIds) {
                Log(0, "curId = " + curId);
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(curId).setProductType(type).build();
                productList.add(product);
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // The library answers asynchronously through the response listener, which forwards to
            // the event.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new SelnenexBillingProductDetailsResponseListener(event));
        }catch (Exception e){
            String error = e.toString();
            if(event != null){
                event.apply(1,null,error);
            }
        }
    }

    // 查询商品详情
    public void UnityQueryProductDetails(String seqId, String inappIds, String subIds) {
        // Queries in-app and subscription ids together and sends one onProductDetailsResult after
        // both replies. New details are also added to productDetailsMap so Purchase() can use
        // them.
        Log(0, "QueryProductDetailsAsync: " + seqId);

        // A null string skips that query with an immediate OK reply, but an empty string splits to
        // one empty id and is still queried.
        String[] inappIdArray = inappIds != null ? inappIds.split(",") : null;
        String[] subIdArray = subIds != null ? subIds.split(",") : null;

        List<ProductDetails> loadedDetails = new ArrayList<>();
        // counts[0] counts replies and counts[1] sums their codes; an array is used because the
        // anonymous listener cannot reassign a local.
        int[] counts = {0,0};
        SelnenexEvent listener = new SelnenexEvent<List<ProductDetails>>() {
            @Override
            public void apply(int code, List<ProductDetails> data, String errorString) {
                Log(0, "QueryProductDetailsAsync. code = " + code);
                if (code == BillingClient.BillingResponseCode.OK && data != null) {
                    AddDetails(data);
                    loadedDetails.addAll(data);
                }
                counts[0]++;
                // With OK as 0, two OK replies sum to 0, while OK plus code 1 gives 1. The error
                // text sent is the one from the second reply.
                counts[1] = counts[1] + code;
                // Fires on the second reply, whichever query answers last, and lists only the
                // details those two replies returned.
                if (counts[0] > 1) {
                    SendCallBack("onProductDetailsResult", counts[1], GetProductDetailJsonList(loadedDetails), errorString, seqId);
                }
            }
        };

        //直接查询2次，再统一合并
        QueryProductDetailsAsync(inappIdArray, BillingClient.ProductType.INAPP, listener);
        QueryProductDetailsAsync(subIdArray, BillingClient.ProductType.SUBS, listener);
    }

    // 消耗商品
    public void ConsumeProduct(Purchase purchase, SelnenexEvent<String> event) {
        // The purchase must not be null, since its order id is read before the try. Consuming lets
        // an in-app product be bought again; the result reaches the event through the consume
        // listener.
        Log(0, "ConsumeProduct: " + purchase.getOrderId());
        try {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, new SelnenexBillingConsumeListener(this,purchase, event));
        } catch (Exception e) {
            String error = e.toString();
            if (event != null) {
                event.apply(1, null, error);
            }
        }
    }

    // 确认已购买但尚未确认的商品
    public void AcknowledgePurchase(Purchase purchase, SelnenexEvent<BillingResult> event) {
        Log(0, "AcknowledgePurchase: " + purchase.getOrderId());
        try {
            // Acknowledging is attempted only for a PURCHASED purchase not yet acknowledged; any
            // other purchase gets code 1 and the condition text, with no call to the library.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new SelnenexBillingAcknowledgeListener(this, purchase, event));
            } else {
                if (event != null) {
                    event.apply(1, null, "purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()");
                }
            }
        } catch (Exception e) {
            String error = e.toString();
            if (event != null) {
                event.apply(1, null, error);
            }
        }

    }

    public void UnityConsumeProduct(String seqId, String productId) {
        // 游戏调用这里尝试消耗某一个商品
        Log(0,"UnityConsumeProduct: " + productId);
        // purchaseMap is keyed by product id, so a product with no stored PURCHASED purchase is
        // refused at once with code 1 and the given seqId.
        if (!purchaseMap.containsKey(productId)) {
                String error = "not have purchase";
                Log(2, error);
                SendCallBack("OnConsumeResult", 1, null, error, seqId);
                return;
        }
        Purchase purchase = purchaseMap.get(productId);
            // The branch is chosen by isAcknowledged: acknowledged purchases go through
            // AcknowledgePurchase, the rest are consumed.
            if(purchase.isAcknowledged()){
                AcknowledgePurchase(purchase,new SelnenexEvent<BillingResult>() {
                    @Override
                    public void apply(int code, BillingResult data, String errorString) {
                        Log(0, "UnityConsumeProduct. code = " + code);
                        if (code == BillingClient.BillingResponseCode.OK) {
                            // The stored purchase is removed only on OK, so a failed attempt can
                            // be retried with the same product id.
                            RemovePurchase(purchase);
                        }
                        SendCallBack("OnConsumeResult", code, productId, errorString, seqId);
                    }
                });
            }else{
                ConsumeProduct(purchase, new SelnenexEvent<String>() {
                    @Override
                    public void apply(int code, String data, String errorString) {
                        Log(0, "UnityConsumeProduct. code = " + code);
                        if (code == BillingClient.BillingResponseCode.OK) {
                            RemovePurchase(purchase);
                        }
                        SendCallBack("OnConsumeResult", code, productId, errorString, seqId);
                    }
                });
            }
    }

    /**
     * Lists the current purchases of one product type; the response listener receives this
     * instance along with the event.
     */
    public void QueryPurchasesAsync(String productType,SelnenexEvent<List<Purchase>> event) {
        Log(0,"QueryPurchasesAsync: " + productType);
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new SelnenexBillingPurchasesQueryListener(this,event));
        } catch (Exception e) {
            String error = e.toString();
            if (event != null) {
                event.apply(1, null, error);
            }
        }
    }

    // 查询指定类型的购买，并下发其中已购买的商品
    public void UnityQueryPurchasesAsync(String seqId, String productType) {

        // Sends each PURCHASED purchase as its own OnPurchaseUpdated message without seqId, then
        // one OnQueryPurchasesResult carrying the seqId and the query code.
        QueryPurchasesAsync(productType,new SelnenexEvent<List<Purchase>>() {
            @Override
            public void apply(int code, List<Purchase> data, String errorString) {
                Log(0,"UnityQueryPurchasesAsync - INAPP. code = " + code);
                if(code == BillingClient.BillingResponseCode.OK && data != null){
                    for(Purchase purchase:data) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // GetPurchaseJson returns null when the product's details are not loaded;
                        // the message is then sent without a data field.
                        SendCallBack("OnPurchaseUpdated", BillingClient.BillingResponseCode.OK, GetPurchaseJson(purchase), errorString, null);
                    }
                }
                SendCallBack("OnQueryPurchasesResult", code, null, errorString, seqId);
            }
        });

    }

    public void UnityRestorePurchasesAsync(String seqId) {
        Log(0, "UnityQueryPurchasesAsync: " + seqId);
        // counts[0] counts the two type replies and counts[1] sums their codes, as in
        // UnityQueryProductDetails.
        int[] counts = {0,0};
        SelnenexEvent restoreEvent = new SelnenexEvent<List<Purchase>>() {
            @Override
            public void apply(int code, List<Purchase> data, String errorString) {
                Log(0, "UnityRestorePurchasesAsync. code = " + code);
                if (code == BillingClient.BillingResponseCode.OK && data != null) {
                    for (Purchase purchase : data) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // Restored purchases go out as OnPurchaseUpdated without seqId, the same
                        // shape as a new purchase, before the final onRestorePurchase.
                        SendCallBack("OnPurchaseUpdated", BillingClient.BillingResponseCode.OK, GetPurchaseJson(purchase), errorString, null);
                    }
                }

                counts[0]++;
                counts[1] = counts[1] + code;
                // inapp 和 subs 都返回后再回调
                if (counts[0] > 1) {
                    // The summed code of both replies goes out once, with the error text of the
                    // second reply.
                    SendCallBack("onRestorePurchase", counts[1], null, errorString, seqId);
                }
            }
        };
        // Each product type is queried until one query succeeds. Later restores skip the query and
        // feed an OK reply with no data into restoreEvent. That way onRestorePurchase still fires
        // after two replies, and already restored purchases are not sent again.
        if(!isInappRestored) {
            QueryPurchasesAsync(BillingClient.ProductType.INAPP, new SelnenexEvent<List<Purchase>>() {
                @Override
                public void apply(int code, List<Purchase> data, String errorString) {
                    Log(0, "UnityQueryPurchasesAsync - INAPP. code = " + code + ", count = " + (data != null ? data.size(): 0));
                    if( code == BillingClient.BillingResponseCode.OK){
                        isInappRestored = true;
                    }
                    restoreEvent.apply(code, data, errorString);
                }
            });
        }else{
            restoreEvent.apply(BillingClient.BillingResponseCode.OK, null, "InappRestored = true");
        }
        if(!isSubRestored) {
            QueryPurchasesAsync(BillingClient.ProductType.SUBS, new SelnenexEvent<List<Purchase>>() {
                @Override
                public void apply(int code, List<Purchase> data, String errorString) {
                    Log(0, "UnityQueryPurchasesAsync - SUBS. code = " + code + ", count = " + (data != null ? data.size(): 0));
                    if( code == BillingClient.BillingResponseCode.OK){
                        isSubRestored = true;
                    }
                    restoreEvent.apply(code, data, errorString);
                }
            });
        }else{
            restoreEvent.apply(BillingClient.BillingResponseCode.OK, null, "isSubRestored = true");
        }
    }


    /**
     * Reports the library's history records for one product type, or code 1 and the exception text
     * when the request cannot be made.
     */
    public void QueryPurchaseHistoryAsync(String productType, SelnenexEvent<List<PurchaseHistoryRecord>> event) {
        Log(0,"QueryPurchaseHistoryAsync: " + productType);
        try {
            QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
            billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, new SelnenexBillingPurchaseHistoryListener(event));
        } catch (Exception e) {
            String error = e.toString();
            if (event != null) {
                event.apply(1, null, error);
            }
        }
    }

    //查询所有历史的购买记录
    public void UnityQueryPurchaseHistoryAsync(String seqId) {
        // Collects history records of both product types in one list, sent in a single message
        // after both replies.
        List<JSONObject> records = new ArrayList<>();

        int[] counts = {0,0};
        SelnenexEvent listener = new SelnenexEvent<List<PurchaseHistoryRecord>>() {
            @Override
            public void apply(int code, List<PurchaseHistoryRecord> data, String errorString) {
                Log(0, "UnityQueryPurchaseHistoryAsync. code = " + code);
                if (code == BillingClient.BillingResponseCode.OK) {
                    for (PurchaseHistoryRecord curItem : data) {
                        try {
                            // Each record keeps only its product ids and raw JSON; a record that
                            // throws while being put into the object is skipped silently.
                            JSONObject json = new JSONObject();
                            json.put("products", curItem.getProducts());
                            json.put("originalJson", curItem.getOriginalJson());
                            records.add(json);
                        } catch (Exception e) {
                        }
                    }
                }
                // Counting and code summing work as in UnityQueryProductDetails: the message fires
                // on the second reply with the sum of both codes.
                counts[0]++;
                counts[1] = counts[1] + code;
                if (counts[0] > 1) {
                    SendCallBack("OnPurchaseHistoryResult", counts[1], records, errorString, seqId);
                }
            }
        };
        QueryPurchaseHistoryAsync(BillingClient.ProductType.INAPP, listener);
        QueryPurchaseHistoryAsync(BillingClient.ProductType.SUBS, listener);
    }

    /**
     * Builds one JSON message and sends it to Unity; null fields are left out, and an exception
     * while building it is printed and the message is dropped.
     */
    public static void SendCallBack(String eventName, int code, Object data, String errorString, String seqId) {
        try {
            JSONObject json = new JSONObject();
            json.put("code",code);
            if(eventName != null)
            json.put("eventName",eventName);
            // Data is stored as its toString text, so a list of JSON objects arrives as a JSON
            // array string inside the data field, and Unity must parse it a second time.
            if(data != null)
            json.put("data", data.toString());
            if(errorString != null)
            json.put("error",errorString);
            if(seqId != null)
            json.put("seqId",seqId);
            // A typical message reads
            // {"code":0,"eventName":"onInitSuccess","data":"[...]","error":"Init Success."}.
            SendMessageToUnity(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SendMessageToUnity(String message) {
        // Delivered to the Unity GameObject "SelnenexIAPNativeInterface", method
        // OnReciveNativeMessage. Both names must match the Unity side.
        UnityPlayer.UnitySendMessage("SelnenexIAPNativeInterface", "OnReciveNativeMessage", message);

    }

}
