package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Test code alone: puts paid purchases into the billing stand-in, which by itself answers unpaid.
 */
public class PaidPurchases {
    /** A purchase; a null profile id makes it an out-of-app purchase (no account identifiers). */
    public static Purchase purchase(String orderId, String productId, String token, int state, String profileId) {
        try {
            JSONObject json = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseToken", token).put("purchaseState", state);
            if (profileId != null) {
                json.put("obfuscatedAccountId", "DefaultUser").put("obfuscatedProfileId", profileId);
            }
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The store now holds the purchase, as after a payment. */
    public static Purchase hold(Purchase purchase) {
        synchronized (BillingClient.held) {
            BillingClient.held.add(purchase);
        }
        return purchase;
    }

    public static boolean holds(Purchase purchase) {
        synchronized (BillingClient.held) {
            return BillingClient.held.contains(purchase);
        }
    }

    public static void clear() {
        synchronized (BillingClient.held) {
            BillingClient.held.clear();
        }
    }

    /** The store tells the app's listener of updated purchases. */
    public static void deliver(BillingClient client, int code, List<Purchase> purchases) {
        client.listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build(), purchases);
    }
}
