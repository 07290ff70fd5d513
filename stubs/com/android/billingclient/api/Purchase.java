// Stand-in for Google Play Billing, which no registry here serves: a purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String productId;
    private final boolean acknowledged;

    Purchase(String productId, boolean acknowledged) {
        this.productId = productId;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always PURCHASED here; real purchases can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return BillingClient.tokenFor(productId);
    }
}
