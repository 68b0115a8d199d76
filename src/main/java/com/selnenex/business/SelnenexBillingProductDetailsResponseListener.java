/*
 * Adapts a Google Play product details query result to a SelnenexEvent and passes the list on only
 * when the code is OK.
 */
package com.selnenex.business;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

public class SelnenexBillingProductDetailsResponseListener implements ProductDetailsResponseListener {
  public static final String eventName = "onProductDetailsResult";

  private SelnenexEvent<List<ProductDetails>> onComplete;

  /**
   * onComplete may be null, and then responses are only logged.
   */
  public SelnenexBillingProductDetailsResponseListener( SelnenexEvent<List<ProductDetails>> onComplete) {
    this.onComplete = onComplete;
  }

  @Override
  public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onProductDetailsResponse: null BillingResult");
      if (onComplete != null) onComplete.apply(1, null, "null BillingResult");
      return;
    }

    int status = billingResult.getResponseCode();
    String msg;
    // On any code other than OK the list is replaced with null, so a caller never gets details
    // together with an error, and msg carries the debug message.
    if (status != BillingClient.BillingResponseCode.OK)
    {
      msg = billingResult.getDebugMessage();
      list = null;
      SelnenexBilling.Log(2, String.format("onProductDetailsResponse: %s %s", status, msg));
    }
    else {
      SelnenexBilling.Log(0, "onQueryPurchasesResponse: OK");
      // On success msg is fixed text rather than the debug message.
      msg = "Success.";
    }
    if (onComplete != null) onComplete.apply(status, list, msg);
  }
}
