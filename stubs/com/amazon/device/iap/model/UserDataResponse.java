/* Stand-in for Amazon In-App Purchasing, which no registry serves: every request succeeds, and the
 * store holds no receipt unless test code puts one in;
 * the answer about the signed-in user. */
package com.amazon.device.iap.model;

public class UserDataResponse {
    private final RequestStatus requestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }
}
