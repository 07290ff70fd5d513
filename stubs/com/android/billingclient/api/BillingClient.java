// Stand-in for Google Play Billing, which no registry here serves. No store stands behind it: the
// connection succeeds, each requested in-app product is listed at a placeholder price, no purchase
// is owned, and a purchase flow answers that nothing was paid. Only a test's own call to
// grantPurchase makes it report a purchase of that product; consuming it takes it back.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final String PLACEHOLDER_PRICE = "$0.99";
    private static final String TOKEN_PREFIX = "token:";
    private static final Set<String> granted = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> acknowledged = Collections.synchronizedSet(new HashSet<>());

    /** For tests only: the store now reports productId as bought. */
    public static void grantPurchase(String productId) {
        granted.add(productId);
    }

    static String tokenFor(String productId) {
        return TOKEN_PREFIX + productId;
    }

    private static String productFor(String purchaseToken) {
        return purchaseToken == null ? "" : purchaseToken.substring(TOKEN_PREFIX.length());
    }

    private static Purchase purchaseOf(String productId) {
        return new Purchase(productId, acknowledged.contains(productId));
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the real client uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, where the real builder throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK to the listener before returning and never calls
        // onBillingServiceDisconnected; the real client connects to the Play Store in the
        // background.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId, PLACEHOLDER_PRICE));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            synchronized (granted) {
                for (String productId : granted) {
                    purchases.add(purchaseOf(productId));
                }
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /**
     * No purchase screen appears: only the first product is read, the listener hears the outcome
     * before this returns, and the result is OK even when the listener got ERROR.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (granted.contains(productId)) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchaseOf(productId)));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        String productId = productFor(params.purchaseToken);
        boolean owned = granted.contains(productId);
        if (owned) {
            acknowledged.add(productId);
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ERROR));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String productId = productFor(params.purchaseToken);
        boolean owned = granted.remove(productId);
        acknowledged.remove(productId);
        responseListener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ERROR), params.purchaseToken);
    }
}
