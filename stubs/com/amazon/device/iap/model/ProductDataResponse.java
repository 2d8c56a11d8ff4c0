/* Stand-in for Amazon In-App Purchasing, which no registry serves: every request succeeds, and the
 * store holds no receipt unless test code puts one in;
 * the answer about products, which the app does not read. */
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
