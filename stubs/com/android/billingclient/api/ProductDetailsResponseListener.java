// Stand-in for Google Play Billing's ProductDetailsResponseListener (not Google's code), written from the plug-in's calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
