/*
 * Stand-in for the Google Play Billing library, which is served but only talks to the Play Store's
 * billing service, and there is none here. It takes the library's place as a plain store that
 * answers unpaid. Products come from catalogue.json beside this file (one-time products). The
 * purchase flow always ends in USER_CANCELED, the store holds no purchase, and a consume succeeds
 * only for a held purchase token. Answers reach the listeners on the main thread, as with the real
 * library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The purchases that the store holds for this user. */
    static final List<Purchase> held = new ArrayList<>();

    final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * build() checks nothing in this stub; the real library throws IllegalArgumentException
         * when no purchases listener is set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            if (ended) {
                return;
            }
            // Setup always answers OK here, whereas the real library can report a failed setup.
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /** Closes the connection; a setup that has not answered yet never does. */
    public void endConnection() {
        ended = true;
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported unsupported here, whatever is asked; the real library answers
        // per feature.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(readCatalogue());
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (int i = 0; i < catalogue.length(); i++) {
                    // Matches by product id alone, ignoring the requested product type, which the
                    // real library filters on.
                    if (product.productId.equals(catalogue.getJSONObject(i).getString("productId"))) {
                        found.add(new ProductDetails(catalogue.getJSONObject(i).toString()));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalogue.json", e);
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    private static String readCatalogue() throws IOException {
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (held) {
            purchases = new ArrayList<>(held);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = false;
        synchronized (held) {
            for (Purchase purchase : held) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    held.remove(purchase);
                    owned = true;
                    break;
                }
            }
        }
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), params.purchaseToken));
    }
}
