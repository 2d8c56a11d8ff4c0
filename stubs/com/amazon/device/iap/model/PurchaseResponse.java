/* Stand-in for Amazon In-App Purchasing, which no registry serves: every request succeeds, and the
 * store holds no receipt unless test code puts one in;
 * the answer to a purchase. */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public enum RequestStatus { SUCCESSFUL, FAILED }
}
