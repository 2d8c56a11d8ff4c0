/* Stand-in for Amazon In-App Purchasing, which no registry serves: every request succeeds, and the
 * store holds no receipt unless test code puts one in;
 * how the app reports a receipt's fulfilment. */
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED, UNAVAILABLE }
