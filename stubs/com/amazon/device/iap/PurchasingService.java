/* Stand-in for Amazon In-App Purchasing, which no registry serves: every request succeeds, and the
 * store holds no receipt unless test code puts one in;
 * a purchase without one fails with no receipt. */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    /** The user's receipts: none, unless test code adds them. */
    static final List<Receipt> receipts = new ArrayList<>();
    /** What the next purchase completes: none, unless test code sets it. */
    static Receipt nextReceipt;
    /** How the app reported each receipt's fulfilment, by receipt id. */
    static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL));
    }

    public static void getPurchaseUpdates(boolean reset) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(receipts), false));
    }

    public static void getProductData(Set<String> skus) {
        listener.onProductDataResponse(new ProductDataResponse());
    }

    public static void purchase(String sku) {
        Receipt receipt = nextReceipt;
        nextReceipt = null;
        if (receipt == null) {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
        } else {
            receipts.add(receipt);
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt));
        }
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }
}
