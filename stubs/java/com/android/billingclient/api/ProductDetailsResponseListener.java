/*
 * Stand-in for Google Play Billing, which no registry here serves; see BillingClient.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
