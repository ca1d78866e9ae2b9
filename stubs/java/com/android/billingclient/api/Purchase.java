/*
 * Stand-in for the Google Play Billing library; see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase read from its JSON: orderId, productId, purchaseToken, purchaseState (a
 * PurchaseState value), acknowledged, and the optional obfuscatedAccountId and
 * obfuscatedProfileId.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject purchase;

    /**
     * The signature is dropped here; the library keeps it for getSignature.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.purchase = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return purchase.has("orderId") ? purchase.optString("orderId") : null;
    }

    public List<String> getProducts() {
        return Collections.singletonList(purchase.optString("productId"));
    }

    public String getPurchaseToken() {
        return purchase.optString("purchaseToken");
    }

    public int getPurchaseState() {
        // Returns the raw JSON value, defaulting to 0; the library maps the stored state to
        // PURCHASED or PENDING instead.
        return purchase.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return purchase.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /**
     * null when the purchase carries neither account identifier.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = purchase.optString("obfuscatedAccountId", null);
        String profileId = purchase.optString("obfuscatedProfileId", null);
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
