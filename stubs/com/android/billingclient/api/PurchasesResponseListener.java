// Stand-in for Google Play Billing's PurchasesResponseListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
