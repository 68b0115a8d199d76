// Stand-in for Google Play Billing's ConsumeResponseListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
