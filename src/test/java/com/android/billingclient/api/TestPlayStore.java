package com.android.billingclient.api;

/** Test code's hand on the Play Billing stand-in: it alone puts purchases into the store. */
public class TestPlayStore {
    public static void clear() {
        BillingClient.purchases.clear();
        BillingClient.nextPurchase = null;
    }

    /** The user already holds a subscription to this product. */
    public static Purchase own(String productId) {
        Purchase purchase = new Purchase(productId, "token-" + productId);
        BillingClient.purchases.add(purchase);
        return purchase;
    }

    /** The next purchase flow completes with a purchase of this product. */
    public static Purchase buyOnNextFlow(String productId) {
        BillingClient.nextPurchase = new Purchase(productId, "token-" + productId);
        return BillingClient.nextPurchase;
    }

    public static BillingResult result(int responseCode) {
        return new BillingResult(responseCode);
    }
}
