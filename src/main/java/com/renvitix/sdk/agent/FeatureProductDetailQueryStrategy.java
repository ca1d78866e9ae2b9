/*
 * Queries one-time product details through the Play Billing client held by a GooglePlayPayAgent,
 * caches them by product id, and streams them to Unity as JSON batches of up to 15 entries
 * followed by a closing isFinish entry. doPay reads that cache to launch the billing flow.
 * solvePayResult, callConfirmPaySuccess and consumePurchaseEx then pass each purchase through the
 * agent's order-id and purchase-token maps, and a successful consume removes it from both. Agent
 * flags such as hasFetchPayInfo, hasConnectGoogle, isPaying and hasSendPurchaseFinish are read and
 * written here and gate isPayable, onUnPayable and the history restore. queryProductDetails must
 * have filled the cache before doPay or isPayable can succeed for a product.
 */
package com.renvitix.sdk.agent;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dallania.sdkbridge.BasePlayerActivity;
import com.dallania.sdkbridge.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no billing client of its own: every billing call goes through the agent passed to the
 * constructor, and that agent's flags and maps are the state shared with the rest of the SDK.
 */
public class FeatureProductDetailQueryStrategy implements ProductDetailQueryStrategy {

    /**
     * Starts empty and is replaced in the constructor, so log lines from this class carry the
     * agent's tag.
     */
    String TAG = "";

    private GooglePlayPayAgent target;

    /**
     * Product details keyed by product id, filled only by SetProductDetailMap after a successful,
     * non-empty query. Nothing in this class removes entries, so an id stays known even if a later
     * query leaves it out.
     */
    HashMap<String, ProductDetails> productDetaillMapFeature = new HashMap<>();

    /**
     * The agent's TAG is copied once here; a later change to target.TAG does not reach this
     * object.
     */
    public FeatureProductDetailQueryStrategy(GooglePlayPayAgent target) {
        this.target = target;
        this.TAG = target.TAG;
    }

    /**
     * Starts one asynchronous details query, and the listener sorts the result into three cases.
     * OK with products caches them, streams them to Unity and marks the fetch finished. OK but
     * empty reports SdkNotInit with empty fields and clears hasFetchPayInfo. Any other code
     * reports SdkNotInit with the code and debug message, plus a toast for FEATURE_NOT_SUPPORTED.
     */
    @Override
    public void queryProductDetails(List<QueryProductDetailsParams.Product> products) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        target.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // A null list is treated as empty, so the size in the log and the isEmpty check
                // below cannot throw.
                if(productDetailsList == null){
                    productDetailsList = new ArrayList<>();
                }
                LogUtil.LogAndToast(target.TAG, "onProductDetailsListResponse: " + billingResult.getResponseCode() + ",数量：" + productDetailsList.size() +",线程ID" + Thread.currentThread().getId());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!productDetailsList.isEmpty()) {
                        // 只要能发请求成功，并且返回不为空。才认为已经得到了支付数据。
                        target.hasFetchPayInfo = true;
                        // Batching example: with 32 products, a batch of 15 is sent when the 15th
                        // product is added and another at the 30th. The last 2 go out with the
                        // isFinish entry, so Unity receives three messages.
                        JSONArray array = new JSONArray();
                        // The cache is filled before any JSON is built, so a product whose
                        // conversion throws below is left out of the JSON but still counts as
                        // payable.
                        SetProductDetailMap(productDetailsList);
                        for (ProductDetails details : productDetailsList) {
                            LogUtil.LogAndToast(TAG,"收到的原生商品数据:" + details.toString());
                            JSONObject product = new JSONObject();
                            JSONObject object = new JSONObject();
                            try {
                                // Only the one-time purchase offer is read. If it returns null,
                                // this line throws, the catch logs it, and that product adds
                                // nothing to the array.
                                object.put("localizedPriceString", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                object.put("localizedTitle", details.getTitle());
                                object.put("localizedDescription", details.getDescription());
                                object.put("isoCurrencyCode", details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                product.put("id", details.getProductId());
                                product.put("skuType", details.getProductType());
                                product.put("metadata", object);
                                // These fields are the same for every product. isFinish false
                                // marks the entry as a product rather than the closing entry that
                                // Unity waits for.
                                product.put("availableToPurchase", true);
                                product.put("transactionID", "");
                                product.put("receipt", "");
                                product.put("isFinish",false);
                                array.put(product);
                                // Each time the array reaches 15 entries it is sent and replaced,
                                // so no message carries more than 15 products.
                                if(array.length() >= 15){
                                    // payInfoAsync decides between posting the send onto
                                    // target.handler and sending at once on the listener's thread.
                                    if(target.payInfoAsync){
                                        LogUtil.Log("RequestPayInfo3","满足15条，开始发送到Unity");
                                        // A copy is made into a final local because array is
                                        // reassigned below and so cannot be captured by the
                                        // Runnable.
                                        JSONArray finalArray = new JSONArray(array.toString());
                                        target.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                target.sendProductInfoSuccess(finalArray.toString());
                                            }
                                        });
                                    }
                                    else{
                                        target.sendProductInfoSuccess(array.toString());
                                    }
                                    // A fresh array starts the next batch. Whatever is left after
                                    // the loop goes out with the closing entry.
                                    array = new JSONArray();
                                }
                            } catch (Exception e) {
                                // A failing product is only logged, and the loop goes on with the
                                // next one.
                                LogUtil.LogError(TAG,"detail to string fail: " + e);
                            }
                        }
                        // hasFetchProductFinish is set only when the closing message is actually
                        // sent. In async mode that happens on the handler after the batches posted
                        // earlier, so Unity gets the batches first.
                        if(target.payInfoAsync){
                            try {
                                JSONObject object = new JSONObject();
                                object.put("isFinish",true);
                                array.put(object);
                                JSONArray finalArray = new JSONArray(array.toString());
                                target.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.Log(TAG,"pay info async " + Thread.currentThread().getId() + " " + finalArray.length());
                                        target.hasFetchProductFinish = true;
                                        LogUtil.Log(TAG,"获取谷歌商品数据完成,最后一条消息");
                                        target.sendProductInfoSuccess(finalArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        else{
                            // The sync path sends the remainder plus the closing entry directly on
                            // the listener's thread.
                            JSONObject object = new JSONObject();
                            try {
                                object.put("isFinish",true);
                                array.put(object);
                                LogUtil.Log(TAG,"获取谷歌商品数据完成,最后一条消息");
                                target.hasFetchProductFinish = true;
                                target.sendProductInfoSuccess(array.toString());
                            } catch (JSONException e) {
                                LogUtil.Log(TAG,"Fetch Meta Product Error");
                            }
                        }
                    } else {
                        // OK with no products is treated as not initialised. Clearing
                        // hasFetchPayInfo makes isPayable false, and once the client is connected,
                        // onUnPayable asks for product info again.
                        target.SendSdkNotInit("","");
                        LogUtil.Log(TAG, "Fetch Meta Product Info And skuDetailsList.size() is 0 " + Thread.currentThread().getId());
                        target.hasFetchPayInfo = false;
                    }
                } else {
                    // The toast looks up the google_play_update_required string by name and goes
                    // through the main thread handler, since a Toast needs a thread with a Looper.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED){
                        target.mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getResources().getIdentifier("google_play_update_required", "string", UnityPlayer.currentActivity.getPackageName()),Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Every non-OK code ends here, FEATURE_NOT_SUPPORTED included, after its toast
                    // has been posted.
                    target.SendSdkNotInit(String.valueOf(billingResult.getResponseCode()),billingResult.getDebugMessage());
                    target.hasFetchPayInfo = false;
                }
            }
        });
    }

    /**
     * A product id that comes back again overwrites the cached details with the newer object.
     */
    private  void SetProductDetailMap(List<ProductDetails> productDetails) {
        for (ProductDetails detail : productDetails) {
            productDetaillMapFeature.put(detail.getProductId(), detail);
        }
    }

    /**
     * Checks only the cache, not the connection or fetch flags that isPayable also requires.
     */
    @Override
    public boolean CheckCacheContain(String productId){
        return productDetaillMapFeature.containsKey(productId);
    }

    @Override
    public void queryPurchaseHistoryAsync() {
    }
    @Override
    public void doPay(String orderId, String productId, String type, String price, String currency){
        // A debug toast runs only when logging is shown. It is posted to the main thread because a
        // Toast needs a Looper thread.
        if (LogUtil.isShowLog) {
            target.mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UnityPlayer.currentActivity, "doPay" + orderId + "," + productId + "," + productDetaillMapFeature.containsKey(productId), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // An id missing from the cache leaves product null, so getProductId throws, and the catch
        // reports sendPayFail with an empty extra. Calling isPayable first avoids this.
        try {
            List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
            ProductDetails product = productDetaillMapFeature.get(productId);
            target.lastPruchaseId = product.getProductId();
            list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);

            // users id
            if(target.userId != null && !target.userId.isEmpty()){
                builder.setObfuscatedAccountId(target.userId);
            }
            else{
                builder.setObfuscatedAccountId("DefaultUser");
            }

            // Without an orderId no profile id is set, so a later PURCHASED result for this flow
            // reports whatever profile id the purchase carries.
            if(orderId != null && !orderId.isEmpty()){
                builder.setObfuscatedProfileId(orderId);
            }
            BillingFlowParams params = builder.build();
            BillingResult result = target.billingClient.launchBillingFlow(UnityPlayer.currentActivity, params);
            // The result only says whether the flow started. The purchase outcome arrives later
            // through the client's PurchasesUpdatedListener, so isPaying becomes true only when
            // the flow launched.
            if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                target.isPaying = false;
                target.sendPayFail(orderId,productId,target.buildBillingResultExtra(result));
            }
            else{
                target.isPaying = true;
            }
        } catch (Exception e) {
            target.sendPayFail(orderId,productId,"");
            e.printStackTrace();
        }
    }
    /**
     * Payable only when all four hold: a client exists, Google is connected, the product fetch
     * succeeded, and this id is cached.
     */
    @Override
    public boolean isPayable(String productId) {
        boolean value = (target.billingClient != null) && (target.hasConnectGoogle && target.hasFetchPayInfo && productDetaillMapFeature.containsKey(productId));
        LogUtil.LogAndToast(TAG,"isPayable " + value + " billingClient " + (target.billingClient != null) + "," + target.hasConnectGoogle + "," + target.hasFetchPayInfo + "," + productDetaillMapFeature.containsKey(productId));
        return value;
    }

    /**
     * Repairs only the first missing step per call, in order: build the client, then connect, then
     * fetch product info. A caller may need several rounds before isPayable turns true.
     */
    @Override
    public void onUnPayable(String productId) {
        if(target.billingClient == null){
            target.BuildBillingClient();
        }
        else if(!target.hasConnectGoogle){
            target.init("");
        }
        else if(!target.hasFetchPayInfo || (!productDetaillMapFeature.containsKey(productId))){
            target.sendInitProductInfos();
        }
    }

    @Override
    public void queryPurchase() {
    }

    /**
     * Only the first product of the purchase is looked at, and purchases whose product is not in
     * productId2ProductType are ignored. Known ones are stored by token, and also by order id when
     * one exists, so callConfirmPaySuccess can find them later. PURCHASED reports success with the
     * profile id as order id and the original JSON. PENDING and UNSPECIFIED_STATE report a failure
     * with empty fields. isOutOfAppPurchase only appears in the log.
     */
    @Override
    public void solvePayResult(Purchase purchase, boolean isOutOfAppPurchase) {
        LogUtil.Log(TAG,"SolvePayResult: " + purchase.getProducts().get(0) + "," + isOutOfAppPurchase + "," + target.productId2ProductType.containsKey(purchase.getProducts().get(0)));
        if(target.productId2ProductType.containsKey(purchase.getProducts().get(0))){
            int productType = target.productId2ProductType.get(purchase.getProducts().get(0));
            LogUtil.Log(TAG,"SolvePayResult1: " + productType + "," + purchase.getPurchaseState());
            String key = purchase.getOrderId();
            // A purchase with a null or empty order id is stored only by token, which is why
            // callConfirmPaySuccess falls back to the token map.
            if(key != null && !key.isEmpty()){
                target.oderId2Purchase.put(key,purchase);
            }
            target.purchaseToken2Purchase.put(purchase.getPurchaseToken(),purchase);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                target.sendPaySuccess(purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getProducts().get(0), purchase.getOriginalJson());
                LogUtil.Log(TAG,"SolvePayResult2: " + purchase.isAcknowledged());
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                target.sendPayFail("","","");
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                target.sendPayFail("","","");
            }
        }
    }

    /**
     * orderId may be either a Google order id or a purchase token. The order-id map is tried first
     * and then the token map. A token hit is consumed at once without the product-type check. An
     * order-id hit is consumed only for product types 0 and 1. An unknown id is just logged.
     */
    @Override
    public void callConfirmPaySuccess(String orderId) {
        LogUtil.Log(TAG,"confirm order:" + orderId);
        Purchase purchase = null;
        if(target.oderId2Purchase.containsKey(orderId)){
            purchase = target.oderId2Purchase.get(orderId);
        }
        if(purchase == null){
            // 有可能是带外购买，也就是没有orderId
            if(target.purchaseToken2Purchase.containsKey(orderId)){
                LogUtil.Log(TAG,"Out-of-app purchases consume");
                purchase = target.purchaseToken2Purchase.get(orderId);
                target.consumePurchaseEx(purchase,false);
                return;
            }
        }

        if(purchase == null){
            LogUtil.Log(TAG,"confirm order error no purchase had orderid:" + orderId);
            return;
        }
        if(target.productId2ProductType.containsKey(purchase.getProducts().get(0))){
            int productType = target.productId2ProductType.get(purchase.getProducts().get(0));
            // Types 0 and 1 lead to the same consume call. Any other type value leaves the
            // purchase in both maps, unconsumed.
            if(productType == 0){
                LogUtil.Log(TAG,"SolvePayResult3: ");
                target.consumePurchaseEx(purchase,false);
            }
            else if(productType == 1){
                LogUtil.Log(TAG,"SolvePayResult4: ");
                target.consumePurchaseEx(purchase,false);
            }
        }
        else{
            LogUtil.LogError(TAG,"When confirming the Google order, we found that the product ID :" + purchase.getProducts().get(0) + "contained in a Google order could not be found in the existing GM product configuration. We skipped it by default. Please check!");
        }
    }

    /**
     * Consumes by purchase token. On OK the purchase is removed from both maps, and isRestore only
     * changes the log line. On failure Unity gets sendPayFail with the profile id, the product id
     * and the original JSON, and the purchase stays in the maps so a later confirm can retry.
     */
    @Override
    public void consumePurchaseEx(Purchase purchase, boolean isRestore){
        String productId = purchase.getProducts().get(0);
        LogUtil.Log(TAG,"consumePurchaseEx: " + productId + "," + isRestore);
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The listener runs asynchronously and captures purchase, productId and isRestore from
        // this call.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                LogUtil.Log(TAG,"onConsumeResponseEx: " + billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    target.oderId2Purchase.remove(purchase.getOrderId());
                    target.purchaseToken2Purchase.remove(purchase.getPurchaseToken());
                    if(isRestore){
                        LogUtil.Log(TAG,"onConsumeResponseEx: 23zx 恢复订单只恢复非消耗品（如皮肤等），该订单不予恢复！");
                    }
                    else {
                        LogUtil.Log(TAG,"onConsumeResponseEx: 24z");
                    }
                }
                else{
                    // The profile id is read only when account identifiers are present, and is
                    // empty otherwise.
                    String orderId = (purchase.getAccountIdentifiers() != null)?purchase.getAccountIdentifiers().getObfuscatedProfileId():"";
                    target.sendPayFail(orderId,productId,purchase.getOriginalJson());
                }
            }
        };
        target.billingClient.consumeAsync(params,listener);
    }

    /**
     * Looks through owned in-app purchases for the first whose first product equals lastPruchaseId
     * and hands it to solvePayResult as out-of-app. Clearing lastPruchaseId afterwards stops the
     * same product from being handled on a second call. No match, a non-OK code or an empty list
     * does nothing.
     */
    @Override
    public void dealAlreadyPurchase() {
        target.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    LogUtil.Log(TAG, "run: QueryPurchases," + billingResult.getResponseCode() + ",size:" + list.size());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                        for (Purchase purchase : list) {
                            if(target.lastPruchaseId.equals(purchase.getProducts().get(0))){
                                solvePayResult(purchase,true);
                                target.lastPruchaseId = "";
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Runs the same search as dealAlreadyPurchase but leaves lastPruchaseId set. When nothing
     * matches, it reports a failure for that product instead of staying silent.
     */
    @Override
    public void dealUnFinishPurchase() {
        target.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    LogUtil.Log(TAG, "run: QueryPurchases," + billingResult.getResponseCode() + ",size:" + list.size());
                    // hasNot stays true for a non-OK result, an empty list or no matching product.
                    // For example, lastPruchaseId "a" with owned purchases only for "b" ends in
                    // sendPayFail("", "a", "").
                    boolean hasNot = true;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                        for (Purchase purchase : list) {
                            if(target.lastPruchaseId.equals(purchase.getProducts().get(0))){
                                hasNot = false;
                                solvePayResult(purchase, false);
                                break;
                            }
                        }
                    }
                    if(hasNot){
                        target.sendPayFail("", target.lastPruchaseId,"");//按失败算了
                    }
                }
            );
    }

    /**
     * Sends every owned in-app purchase to Unity on recvHistoryOrders in batches of 15, then ends
     * with an entry whose orderId is "-1" and whose extra is the total count. With 20 purchases
     * Unity receives 15 entries, then 5 entries plus the closing one with extra 20.
     */
    @Override
    public void callRestoreAllUnConsumeProducts(String userId) {//历史订单
        // Only one history query may run at a time. The flag is cleared here, and every later call
        // returns early until the query has ended: sending the closing recvHistoryOrders message,
        // a failed query or an error sets it back to true.
        if(!target.hasSendPurchaseFinish){
            LogUtil.Log(TAG,"当前向 Unity 发送订单数据还未完成，本次查询跳过，请稍后重试。");
            return;
        }
        else{
            target.hasSendPurchaseFinish = false;
        }
        // The query is started from a Runnable on the UI thread. The response is handled in the
        // listener below.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                target.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        LogUtil.Log(TAG,"queryPurchases responseCode:" + responseCode + ",count:" + list.size());
                        if(responseCode == BillingClient.BillingResponseCode.OK){
                            JSONArray array = new JSONArray();
                            if(!list.isEmpty()){
                                try {
                                    // The two lists only supply counts for the logs. The second
                                    // loop checks each purchase's out-of-app status again for the
                                    // JSON.
                                    List<Purchase> normalPurchase = new ArrayList<>();
                                    List<Purchase> outOfAppPurchase = new ArrayList<>();
                                    for(Purchase purchase : list){
                                        if (target.isOutOfAppPurchase(purchase)) {
                                            outOfAppPurchase.add(purchase);
                                        } else {
                                            normalPurchase.add(purchase);
                                        }
                                    }
                                    LogUtil.Log(TAG,"Order diversion has been completed.，normal count:" + normalPurchase.size() + ",outOfApp count:" + outOfAppPurchase.size());
                                    // Every purchase is also stored in the agent's maps, so a
                                    // later callConfirmPaySuccess with its order id or token can
                                    // consume it.
                                    for(Purchase purchase : list){
                                        boolean needConsume = target.isOutOfAppPurchase(purchase);
                                        String key = purchase.getOrderId();
                                        if(key != null && !key.isEmpty()){
                                            target.oderId2Purchase.put(purchase.getOrderId(),purchase);
                                        }
                                        target.purchaseToken2Purchase.put(purchase.getPurchaseToken(),purchase);
                                        LogUtil.Log(TAG,"Number of history orders: " + list.size());
                                        LogUtil.Log(TAG,"OrderList : " + purchase);
                                        JSONObject jsonObject = new JSONObject();
                                        String userId = "";
                                        if(purchase.getAccountIdentifiers() != null){
                                            userId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                                        }
                                        jsonObject.put("orderId",userId);
                                        jsonObject.put("productId",purchase.getProducts().get(0));
                                        jsonObject.put("purchaseToken",purchase.getPurchaseToken());
                                        jsonObject.put("channelOrderId",purchase.getOrderId());
                                        jsonObject.put("extra",purchase.getOriginalJson());
                                        jsonObject.put("isOutOfAppPurchase",needConsume);
                                        array.put(jsonObject);
                                        // Same 15-entry batching as the product list, with a copy
                                        // made before posting in async mode.
                                        if(array.length() >= 15){
                                            if(target.payInfoAsync){
                                                JSONArray finalArray = new JSONArray(array.toString());
                                                target.handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LogUtil.Log(TAG,"purchase info async ，thread:" + Thread.currentThread().getId() + ",count:" + finalArray.length());
                                                        target.sendMessage("recvHistoryOrders", finalArray.toString());
                                                    }
                                                });
                                            }
                                            else{
                                                LogUtil.Log(TAG,"purchase info async ，thread:" + Thread.currentThread().getId() + ",count:" + array.length());
                                                target.sendMessage("recvHistoryOrders", array.toString());
                                            }

                                            array = new JSONArray();
                                        }
                                    }
                                    JSONObject jsonObject = new JSONObject();
                                    // The closing entry is recognised by orderId "-1", and extra
                                    // holds the total number of purchases, not the number in this
                                    // last message.
                                    jsonObject.put("orderId","-1");
                                    jsonObject.put("extra",list.size());
                                    array.put(jsonObject);
                                    LogUtil.Log(TAG,"purchase info send end:" + normalPurchase.size() + "," + outOfAppPurchase.size());
                                    if(target.payInfoAsync){
                                        // In async mode the closing message is posted to the same
                                        // handler as the batches, so it runs after them.
                                        JSONArray finalArray = new JSONArray(array.toString());
                                        target.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                target.sendMessage("recvHistoryOrders", finalArray.toString());
                                                target.hasSendPurchaseFinish = true;
                                            }
                                        });
                                    }
                                    else{
                                        target.sendMessage("recvHistoryOrders", array.toString());
                                        target.hasSendPurchaseFinish = true;
                                    }
                                }
                                catch (Exception e){
                                    // After an exception, batches already sent or posted remain
                                    // sent, no closing entry follows, and only the busy flag is
                                    // reset.
                                    LogUtil.LogError(TAG,"QueryPurchases Exception:" + e.getMessage());
                                    target.hasSendPurchaseFinish = true;
                                    BasePlayerActivity.mActivity.toast(e.getMessage());
                                }
                            }
                            else{
                                // With no purchases, Unity gets a single message holding only the
                                // closing entry with extra 0, because the array is still empty
                                // when its length is read.
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("orderId","-1");
                                    jsonObject.put("extra",array.length());
                                    array.put(jsonObject);
                                    LogUtil.Log(TAG,"QueryPurchases empty end");
                                    target.sendMessage("recvHistoryOrders", array.toString());
                                    target.hasSendPurchaseFinish = true;
                                }
                                catch (Exception e){
                                    LogUtil.LogError(TAG,"QueryPurchases empty exception:" + e.getMessage());
                                    target.hasSendPurchaseFinish = true;
                                    BasePlayerActivity.mActivity.toast(e.getMessage());
                                }
                            }
                        }
                        else{
                            // A failed query sends nothing to Unity; the busy flag is set back so
                            // that a later restore can run.
                            LogUtil.Log(TAG,"query is not OK");
                            target.hasSendPurchaseFinish = true;
                        }
                    }
                });
            }
        });
    }

}
