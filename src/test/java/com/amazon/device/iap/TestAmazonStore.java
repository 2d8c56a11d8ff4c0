package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;

/** Test code's hand on the Amazon purchasing stand-in: it alone puts receipts into the store. */
public class TestAmazonStore {
    public static void clear() {
        PurchasingService.receipts.clear();
        PurchasingService.nextReceipt = null;
        PurchasingService.fulfillments.clear();
    }

    public static void own(Receipt receipt) {
        PurchasingService.receipts.add(receipt);
    }

    public static void buyOnNextPurchase(Receipt receipt) {
        PurchasingService.nextReceipt = receipt;
    }

    public static FulfillmentResult fulfillment(String receiptId) {
        return PurchasingService.fulfillments.get(receiptId);
    }
}
