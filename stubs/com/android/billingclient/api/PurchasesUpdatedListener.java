// Stand-in for Google Play Billing's PurchasesUpdatedListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
