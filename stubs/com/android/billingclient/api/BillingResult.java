/* Stand-in for Google Play Billing, which no registry serves: connections succeed, each product asked
 * about is known with one monthly offer, and the store holds no purchase unless test code puts one in;
 * the result of a call to the store. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
