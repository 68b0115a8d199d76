// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
