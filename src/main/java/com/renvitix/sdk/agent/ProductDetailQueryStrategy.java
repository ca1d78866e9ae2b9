/*
 * Thirteen billing operations that a strategy implements over Google Play Billing types: querying
 * product details and checking a product cache, paying and the payability checks, querying
 * purchases and purchase history, settling and consuming a Purchase, confirming success for an
 * order id, the dealAlreadyPurchase and dealUnFinishPurchase handlers, and restoring unconsumed
 * products for a user.
 */
package com.renvitix.sdk.agent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

/**
 * The billing work that GooglePlayPayAgent hands to its strategy once billing is connected.
 */
public interface ProductDetailQueryStrategy {
    void queryProductDetails(List<QueryProductDetailsParams.Product> products);

    boolean CheckCacheContain(String productId);

    void queryPurchaseHistoryAsync();

    void doPay(String orderId, String productId, String type, String price, String currency);

    boolean isPayable(String productId);

    void onUnPayable(String productId);

    void queryPurchase();

    void solvePayResult(Purchase purchase, boolean isOutOfAppPurchase);

    void callConfirmPaySuccess(String orderId);

    void consumePurchaseEx(Purchase purchase, boolean isRestore);

    void dealAlreadyPurchase();

    void dealUnFinishPurchase();

    void callRestoreAllUnConsumeProducts(String userId);
}
