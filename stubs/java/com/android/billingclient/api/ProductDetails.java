/*
 * Stand-in for the Google Play Billing library; see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-time product read from a catalogue entry: productId, title, description, formattedPrice,
 * priceCurrencyCode.
 */
public final class ProductDetails {
    private final String json;
    private final JSONObject product;

    ProductDetails(String json) throws JSONException {
        this.json = json;
        this.product = new JSONObject(json);
    }

    public String getProductId() {
        return product.optString("productId");
    }

    public String getProductType() {
        // Always INAPP here; the library reads the type from the product's JSON.
        return BillingClient.ProductType.INAPP;
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Never null here, unlike the library, which gives null when no one-time offer exists.
        return new OneTimePurchaseOfferDetails();
    }

    @Override
    public String toString() {
        return "ProductDetails{" + json + "}";
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return product.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return product.optString("priceCurrencyCode");
        }
    }
}
