package com.renvitix.sdk.agent;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dallania.sdkbridge.LifeCycleCallback;
import com.dallania.sdkbridge.config.SdkConfig;
import com.dallania.sdkbridge.pay.BasePayAgent;
import com.dallania.sdkbridge.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state in fields that are read and written by the listener callbacks and by the public
 * entry points, so the order of those calls decides what each one sees.
 */
@SuppressWarnings("all")
public class GooglePlayPayAgent extends BasePayAgent {
    String TAG = "GooglePlayPay";
    BillingClient billingClient;
    BillingClientStateListener billingClientStateListener;
    /**
     * Set to true only by a successful billing setup and to false by a disconnect. CheckIsReady
     * and sendInitProductInfos both depend on it.
     */
    boolean hasConnectGoogle;
    String playerId, userId, lastPruchaseId;

    /**
     * Exists only when payInfoAsync was enabled at init, and then runs on the "payInfo" thread;
     * otherwise it stays null.
     */
    public Handler handler;
    public Handler mainThreadHandler;
    public HandlerThread handlerThread;
    /**
     * Maps each product id requested by callRequestProductInfo to the numeric type given with that
     * request, including ids whose query is deferred.
     */
    public HashMap<String, Integer> productId2ProductType = new HashMap<String, Integer>();
    /**
     * This map and the next are filled by sendOutOfAppPurchases for purchased out-of-app items;
     * this file never removes entries from them.
     */
    public HashMap<String, Purchase> oderId2Purchase = new HashMap<>();//googleOrderId-purchase
    public HashMap<String, Purchase> purchaseToken2Purchase = new HashMap<>();// purchaseToken-purchase

    /**
     * This file only clears the flag. onNewIntent reads it to decide whether to look for purchases
     * that never finished.
     */
    public boolean isPaying = false;//标志支付流程
    public boolean isReady = false;
    /**
     * Only an exact "true", compared case-insensitively, from the pre-read config enables it. Once
     * true it is not read from config again.
     */
    public boolean payInfoAsync = false;
    boolean hasFetchPayInfo = false;
    public boolean hasFetchProductFinish = false;
    public boolean hasSendPurchaseFinish = true;
    /**
     * Holds products from requests whose type is not 1 until the next type-1 request queries them.
     */
    public List<QueryProductDetailsParams.Product> skuListCache = new ArrayList<>();
    private ProductDetailQueryStrategy productDetailQueryStrategy;//真正支付功能策略


    /**
     * The intent itself is ignored. If a new intent arrives while isPaying is still set, the flag
     * is cleared before dealUnFinishPurchase runs, so that check happens once per payment flow.
     */
    @Override
    protected LifeCycleCallback getLifeCycleCallback() {
        return new LifeCycleCallback() {
            @Override
            public void onNewIntent(Intent intent) {
                LogUtil.Log(TAG, "onNewIntent：Intent 为空。");
                // 不使用 intent 做任何判断，直接检测状态
                if (isPaying) {
                    isPaying = false;
                    dealUnFinishPurchase();
                    LogUtil.Log(TAG, "处理只完成了一半的订单");
                }
            }
        };
    }

    /**
     * Order matters: the client must exist before ConnectGoogle can start it, and the handlers are
     * created before anything posts to them. recvSdkInit success is sent at once, without waiting
     * for the connection, and is sent again after a successful setup. If the connection has not
     * succeeded by the time InitStrategy runs, CheckIsReady starts another connection and sends
     * recvSdkNotInit. The strategy is then created by a later delegating call.
     */
    @Override
    public void init(String unitySceneName) {

        if (this.payInfoAsync == false) {
            String payInfoAsync = SdkConfig.getInstance().preReadParam("payInfoAsync", UnityPlayer.currentActivity);
            if (payInfoAsync != null && payInfoAsync.equalsIgnoreCase("true")) {
                this.payInfoAsync = true;
            }
        }

        BuildBillingClient();

        if (this.payInfoAsync) {
            // When the thread already exists, the handler is left as it is. The handler is created
            // only together with a new thread.
            if (this.handlerThread == null) {
                this.handlerThread = new HandlerThread("payInfo");
                this.handlerThread.start();
                if (this.handler == null) {
                    this.handler = new Handler(this.handlerThread.getLooper());
                }
            }
        }
        if (this.mainThreadHandler == null) {
            this.mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        ConnectGoogle();
        sendSdkInitSuccess("");
        InitStrategy();
    }

    /**
     * Returns true only when a client exists and is connected. Otherwise it starts a retry, either
     * a fresh client or a new connection, and returns false, so callers must try again later.
     */
    public boolean CheckIsReady() {

        if (billingClient == null) {
            //重试连接
            BuildBillingClient();
        } else if (!hasConnectGoogle) {
            //重试连接
            CheckConnect();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Creates the strategy at most once. Every call after that returns early.
     */
    private void InitStrategy() {
        if (!CheckIsReady())
            return;
        if (productDetailQueryStrategy != null)
            return;
        productDetailQueryStrategy = new FeatureProductDetailQueryStrategy(this);
    }


    /**
     * Each call made while disconnected starts another connection attempt with the shared listener
     * and sends an empty recvSdkNotInit to Unity.
     */
    public void CheckConnect() {
        if (this.hasConnectGoogle) {
            return;
        }
        billingClient.startConnection(billingClientStateListener);
        SendSdkNotInit();
    }


    public void SendSdkNotInit() {
        sendMessage("recvSdkNotInit", "");
    }

    /**
     * A null code or message becomes an empty string. The payload also carries the current
     * connection flag.
     */
    public void SendSdkNotInit(String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code == null ? "" : code);
            result.put("message", message == null ? "" : message);
            result.put("hasConnectGoogle", hasConnectGoogle);
        } catch (JSONException e) {
            LogUtil.LogError(this.TAG, "Build Google Play product failure info error: " + e);
        }
        sendMessage("recvSdkNotInit", result.toString());
    }

    /**
     * Without a strategy, the call returns without paying and without sending any pay result to
     * Unity.
     */
    @Override
    public void doPay(String productId, String productType, String cpTransactionId, String appCustomInfo, String appId) {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.doPay(productId, productType, cpTransactionId, appCustomInfo, appId);
    }

    /**
     * Reports false until the strategy exists.
     */
    @Override
    public boolean isPayable(String paramsStr) {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return false;
        }

        return productDetailQueryStrategy.isPayable(paramsStr);
    }

    @Override
    public void onUnPayable(String paramsStr) {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.onUnPayable(paramsStr);
    }

    /**
     * The product info is forwarded to the base class only when a client is connected. Before
     * that, the call does nothing.
     */
    @Override
    public void sendInitProductInfos() {
        if (this.billingClient != null && hasConnectGoogle) {
            super.sendInitProductInfos();
        }
    }


    /**
     * This method and the three after it build the same purchase JSON and differ only in the Unity
     * method they call.
     */
    @Override
    public void sendPaySuccess(String cpTransactionId, String productId, String extra) {
        String msg = ConvertArgToPurchaseInfo(cpTransactionId, productId, extra);
        LogUtil.Log("GooglePlayPayAgent", "sendPaySuccess : " + msg);
        sendMessage("recvPaySuccess", msg);
    }

    @Override
    public void sendPayFail(String cpTransactionId, String productId, String extra) {
        String msg = ConvertArgToPurchaseInfo(cpTransactionId, productId, extra);
        LogUtil.Log("GooglePlayPayAgent", "sendPayFail: " + msg);
        sendMessage("recvPayFail", msg);
    }

    @Override
    public void sendPayCancel(String cpTransactionId, String productId, String extra) {
        String msg = ConvertArgToPurchaseInfo(cpTransactionId, productId, extra);
        LogUtil.Log("GooglePlayPayAgent", "sendPayCancel: " + msg);
        sendMessage("recvPayCancel", msg);
    }

    @Override
    public void sendPayUnknown(String cpTransactionId, String productId, String extra) {
        String msg = ConvertArgToPurchaseInfo(cpTransactionId, productId, extra);
        LogUtil.Log("GooglePlayPayAgent", "sendPayUnknown: " + msg);
        sendMessage("recvPayUnknown", msg);
    }

    //支付失败返回的errCode, BillingResult序列化
    String buildBillingResultExtra(BillingResult billingResult) {
        // A null result yields empty code and msg. For example, a user cancel gives
        // {"code":"1","msg":<debug message>}.
        JSONObject extra = new JSONObject();
        try {
            extra.put("code", billingResult != null ? String.valueOf(billingResult.getResponseCode()) : "");
            extra.put("msg", billingResult != null && billingResult.getDebugMessage() != null ? billingResult.getDebugMessage() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extra.toString();
    }

    /**
     * Checks only the outer brackets after trimming, so "[1,2]" and "{x}" pass and "{abc" fails. A
     * null value throws.
     */
    boolean isJson(String value) {
        value = value.trim();

        if ((value.startsWith("{") && value.endsWith("}")) ||
                (value.startsWith("[") && value.endsWith("]"))) {
            return true;
        }
        return false;
    }

    /**
     * Example: ("cp1","gem","{\"orderId\":\"g1\",\"purchaseToken\":\"t\"}") gives orderId "cp1",
     * productId "gem", the raw extra, channelOrderId "g1" and purchaseToken "t". An extra that is
     * not shaped like JSON yields empty channelOrderId and purchaseToken. An array-shaped extra
     * throws while being parsed; the exception is caught, and the message goes out without those
     * two keys.
     */
    String ConvertArgToPurchaseInfo(String cpTransactionId, String productId, String extra) {
        JSONObject msgJson = new JSONObject();
        try {
            if (extra == null) {
                extra = "";
            }
            {
                msgJson.put("orderId", cpTransactionId);
                msgJson.put("productId", productId);
                msgJson.put("extra", extra);
                if (!extra.isEmpty() && isJson(extra)) {
                    JSONObject extraJson = new JSONObject(extra);
                    msgJson.put("channelOrderId", extraJson.optString("orderId", ""));
                    msgJson.put("purchaseToken", extraJson.optString("purchaseToken", ""));
                } else {
                    msgJson.put("channelOrderId", "");
                    msgJson.put("purchaseToken", "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msgJson.toString();
    }

    public void callSetChillyUserId(String userId) {
        this.userId = userId;
    }

    public void callSetChillyPlayerId(String playerId) {
        this.playerId = playerId;
    }

    /**
     * productType must be numeric, or parseInt throws NumberFormatException. productIds is
     * comma-separated, and empty ids are skipped. For example, a call with type "2" and ids "a,b",
     * followed by one with type "1" and id "c", queries c, a and b together.
     */
    @Override
    public void callRequestProductInfo(String productType, String productIds) {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
        }
        LogUtil.LogAndToast(this.TAG, "requestPayInfo: " + productType + productIds);
        CheckConnect();
        int type = Integer.parseInt(productType);

        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        String[] skuIds = productIds.split(",");
        for (String id : skuIds) {
            // Before the strategy exists there is no cache to consult, so every id is treated as
            // new.
            boolean needRequset = productDetailQueryStrategy != null ? !productDetailQueryStrategy.CheckCacheContain(id) : true;
            if (needRequset && !id.isEmpty()) {
                QueryProductDetailsParams.Product pro = QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build();
                skuList.add(pro);
                productId2ProductType.put(id, type);//这里负责构建ProductId和productType数据,准备给后续on Result 准备
            }
        }

        if (type == 1) {
            skuList.addAll(skuListCache);
            skuListCache.clear();

            //检查特性支持
            {
                // The result is only logged and does not change what is queried.
                BillingResult ret = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                if (ret.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    LogUtil.Log(this.TAG, "在callRequestProductInfo时，support 不支持");
                } else {
                    LogUtil.Log(this.TAG, "在callRequestProductInfo时，support 支持");
                }
            }
            if (productDetailQueryStrategy == null) {
                LogUtil.Log(this.TAG, "在callRequestProductInfo时，谷歌环境还未初始化完成 阻止该次调用");
                return;
            }

            // Ids that are not cached yet are always queried. With none left, success is reported
            // without a query once the first fetch has finished; before that, nothing is sent.
            if (!skuList.isEmpty()) {
                this.productDetailQueryStrategy.queryProductDetails(skuList);
            } else if (hasFetchProductFinish) {
                hasFetchProductFinish = true;
                this.sendProductInfoSuccess("no new product to request");
            }
        } else {
            // The cache is appended to, so the ids of several non-1 calls in a row all wait for
            // the next type-1 call.
            skuListCache.addAll(skuList);
        }
    }

    /**
     * Every branch runs inside the Runnable posted by runOnUiThread. billingResult and purchases
     * are captured from the callback arguments.
     */
    private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (purchases != null) {
                LogUtil.LogAndToast(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + "," + purchases.size());
            } else {
                LogUtil.LogAndToast(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + ",purchases is null");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        List<Purchase> outOfAppPurchases = new ArrayList<>();
                        boolean hasSolved = false;
                        for (Purchase purchase : purchases) {
                            if (isOutOfAppPurchase(purchase)) {
                                outOfAppPurchases.add(purchase);
                                // 应用外购买不在这里处理，交给业务方判断
                                continue;
                            }
                            solvePayResult(purchase, false);
                            hasSolved = true;
                        }
                        if (!outOfAppPurchases.isEmpty()) {
                            LogUtil.Log(TAG, "has out of app purchases,count:" + outOfAppPurchases.size());
                            sendOutOfAppPurchases(outOfAppPurchases);
                        }
                        // isPaying is cleared only if at least one in-app purchase was handled. An
                        // update that holds only out-of-app purchases leaves the flag unchanged.
                        if (hasSolved) {
                            isPaying = false;
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogUtil.Log(TAG, "应用外购买检查：onPurchasesUpdated 返回 OK 但 purchases 为空，开始补查应用外未消费凭证。");
                        dealUnFinishOutOfAppPurchases();
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        isPaying = false;
                        // The cancel carries empty order and product ids, so the receiver can
                        // match it only through the billing code in extra.
                        sendPayCancel("", "", buildBillingResultExtra(billingResult));
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        if (purchases == null) {
                            LogUtil.LogAndToast(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + "ITEM_ALREADY_OWNED");
                        }
                        isPaying = false;
                        dealAlreadyPurchase();
                    } else {
                        isPaying = false;
                        sendPayFail("", "", buildBillingResultExtra(billingResult));
                    }
                }
            });
        }
    };

    boolean isOutOfAppPurchase(Purchase purchase) {
        if (purchase == null) {
            return false;
        }

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers == null) {
            LogUtil.Log(TAG, "是否应用外购买判断：AccountIdentifiers 为空，判定为应用外购买。productId:" + purchase.getProducts() + ",googleOrderId:" + purchase.getOrderId() + ",purchaseToken:" + purchase.getPurchaseToken());
            return true;
        }

        String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
        String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        boolean hasAccountId = obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty();
        boolean hasProfileId = obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty();
        boolean isOutOfAppPurchase = !hasAccountId && !hasProfileId;
        LogUtil.Log(TAG, "是否应用外购买判断：" + isOutOfAppPurchase
                + ",hasAccountId:" + hasAccountId
                + ",hasProfileId:" + hasProfileId
                + ",productId:" + purchase.getProducts()
                + ",googleOrderId:" + purchase.getOrderId()
                + ",purchaseToken:" + purchase.getPurchaseToken()
                + ",PurchaseState:" + purchase.getPurchaseState());
        return isOutOfAppPurchase;
    }

    /**
     * A failed query is only logged. Unlike onPurchasesUpdated, the result is not posted through
     * runOnUiThread but handled directly in the query callback.
     */
    void dealUnFinishOutOfAppPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (ret, list) -> {
                    if (ret.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        LogUtil.LogError(TAG, "应用外购买检查：补查未消费凭证失败，responseCode:" + ret.getResponseCode());
                        return;
                    }

                    List<Purchase> outOfAppPurchases = new ArrayList<>();
                    for (Purchase purchase : list) {
                        if (!isOutOfAppPurchase(purchase)) {
                            continue;
                        }
                        outOfAppPurchases.add(purchase);
                    }
                    LogUtil.Log(TAG, "应用外购买检查：补查完成，查询数量:" + list.size() + ",应用外数量:" + outOfAppPurchases.size());
                    sendOutOfAppPurchases(outOfAppPurchases);
                }
        );
    }

    /**
     * Only PURCHASED items are sent, so pending ones are skipped until a later check. Thirty-two
     * purchased items go out as three messages of 15, 15 and 2. orderId is always empty, and
     * productId takes only the first product of each purchase.
     */
    void sendOutOfAppPurchases(List<Purchase> outOfAppPurchases) {
        if (outOfAppPurchases == null || outOfAppPurchases.isEmpty()) {
            return;
        }
        LogUtil.Log(TAG, "Out Of App Purchases：begin send，count:" + outOfAppPurchases.size());
        try {
            final int OUT_OF_APP_PURCHASE_BATCH_SIZE = 15;
            JSONArray pendingPurchasesArray = new JSONArray();

            int sentCount = 0;
            for (Purchase purchase : outOfAppPurchases) {
                if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // 不是已完成支付的不发
                    LogUtil.Log(TAG, "应用外购买上报：订单为空或不是 PURCHASED，跳过上报。purchase:" + purchase);
                    continue;
                }
                // Purchases are indexed by token and, where present, by non-empty order id, so
                // later calls can find the Purchase from either key.
                purchaseToken2Purchase.put(purchase.getPurchaseToken(), purchase);
                if (purchase.getOrderId() != null && !purchase.getOrderId().isEmpty()) {
                    oderId2Purchase.put(purchase.getOrderId(), purchase);//googleOrderId-purchase
                }

                JSONObject msgJson = new JSONObject();
                msgJson.put("orderId", "");
                msgJson.put("productId", purchase.getProducts().get(0));
                msgJson.put("purchaseToken", purchase.getPurchaseToken());
                msgJson.put("channelOrderId", purchase.getOrderId());
                msgJson.put("extra", purchase.getOriginalJson());
                msgJson.put("isOutOfAppPurchase", true);
                pendingPurchasesArray.put(msgJson);
                sentCount++;
                if (pendingPurchasesArray.length() >= OUT_OF_APP_PURCHASE_BATCH_SIZE) {
                    sendMessage("recvOutOfAppPurchases", pendingPurchasesArray.toString());
                    pendingPurchasesArray = new JSONArray();
                }
            }
            if (pendingPurchasesArray.length() > 0) {
                sendMessage("recvOutOfAppPurchases", pendingPurchasesArray.toString());
            }
            LogUtil.Log(TAG, "应用外购买上报：批量发送完成，订单数量:" + sentCount);
        } catch (Exception e) {
            LogUtil.LogError(TAG, "应用外购买上报：发送 Unity 失败。" + e);
        }
    }

    /**
     * An existing client that is not ready is ended and replaced by a new one. Pending purchases
     * are enabled for one-time products. This does not start a connection.
     */
    void BuildBillingClient() {
        if (billingClient == null || !billingClient.isReady()) {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            // The listener field is assigned at construction, so the new client always reports
            // purchases to purchaseUpdateListener.
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(purchaseUpdateListener)
                    .enablePendingPurchases(
                            PendingPurchasesParams
                                    .newBuilder()
                                    .enableOneTimeProducts()//一次性产品
                                    .build()
                    )
                    .build();
        }
    }

    /**
     * The state listener is created once and reused by every later connection attempt, including
     * those from CheckConnect.
     */
    void ConnectGoogle() {
        if (billingClientStateListener == null) {
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    LogUtil.LogAndToast(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + Thread.currentThread().getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed setup is only logged and leaves hasConnectGoogle false, so
                            // the next CheckIsReady or CheckConnect call tries again.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                GooglePlayPayAgent.this.hasConnectGoogle = true;
                                LogUtil.LogAndToast(TAG, "onBillingServiceConnected");
                                sendSdkInitSuccess("");
                            } else {
                                LogUtil.LogAndToast(TAG, "onBillingServiceConnect Fail:" + billingResult.getResponseCode());
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Set directly on the callback thread, unlike the setup result, which is
                    // posted.
                    hasConnectGoogle = false;
                    LogUtil.LogAndToast(TAG, "onBillingServiceDisconnected");
                }
            };
        }
        // Connects only a client that is not yet ready, so repeated calls to init do not restart a
        // working connection.
        if (billingClient != null && !billingClient.isReady()) {
            LogUtil.Log(TAG, "ConnectGoogle startConnection: ");
            billingClient.startConnection(billingClientStateListener);
        }
    }

    /**
     * Any response other than OK counts as unsupported here. The log in callRequestProductInfo
     * treats only FEATURE_NOT_SUPPORTED as unsupported.
     */
    boolean CheckProductDetailSFeatureSupport() {
        BillingResult ret = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        boolean isSuport = (ret.getResponseCode() == BillingClient.BillingResponseCode.OK);
        LogUtil.Log(TAG, " CheckProductDetailSFeatureSupport is " + isSuport);
        return isSuport;
    }

    /**
     * Like the other delegating methods below, this returns without processing the purchase when
     * the strategy is missing. bRefresh is passed to the strategy unchanged.
     */
    void solvePayResult(Purchase purchase, boolean bRefresh) {

        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.solvePayResult(purchase, bRefresh);
    }

    /**
     * msgJsonStr is passed to the strategy as received, and nothing is checked here.
     */
    @Override
    public void callConfirmPaySuccess(String msgJsonStr) {

        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.callConfirmPaySuccess(msgJsonStr);
    }

    // 消耗商品后的处理
    void consumePurchaseEx(Purchase purchase, boolean bRefresh) {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.consumePurchaseEx(purchase, bRefresh);
    }

    // 处理重复购买
    void dealAlreadyPurchase() {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.dealAlreadyPurchase();
    }

    /**
     * Reached from onNewIntent when a payment flow was still marked as running.
     */
    void dealUnFinishPurchase() {
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.dealUnFinishPurchase();
    }


    //恢复购买接口
    void queryPurchaseHistoryAsync() {
        // Does nothing beyond trying to create the strategy until a connection has succeeded.
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.queryPurchaseHistoryAsync();
    }

    //恢复订单接口
    public void callRestoreAllUnConsumeProducts(String extraStr) {
        // The request is logged before the strategy check, so the log line appears even when
        // nothing is restored.
        LogUtil.LogAndToast(TAG, "restoreAllUnConsunmeProducts: " + extraStr);
        if (productDetailQueryStrategy == null) {
            InitStrategy();
            return;
        }
        productDetailQueryStrategy.callRestoreAllUnConsumeProducts(extraStr);
    }

}
