// Stand-in for Google Play Billing's BillingClientStateListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
