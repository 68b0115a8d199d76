// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
