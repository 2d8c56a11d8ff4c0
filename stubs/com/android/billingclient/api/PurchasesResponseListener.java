/* Stand-in for Google Play Billing, which no registry serves: connections succeed, each product asked
 * about is known with one monthly offer, and the store holds no purchase unless test code puts one in;
 * the store answers through this listener. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
