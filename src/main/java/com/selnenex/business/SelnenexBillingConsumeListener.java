/*
 * Handles the Google Play consume result for one purchase. On an OK code it removes the purchase
 * from SelnenexBilling, then passes the code, the token Play returned and the debug message to an
 * optional SelnenexEvent.
 */
package com.selnenex.business;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

/// <summary>
/// Google Play 消费订单回调事件
/// </summary>
public class SelnenexBillingConsumeListener implements ConsumeResponseListener {
  /// <summary>
  /// Google Play 消费订单回调名称
  /// </summary>
  public static final String eventName = "OnConsumeResult";

  private SelnenexBilling curBilling;
  private Purchase curPurchase;
  private SelnenexEvent<String> onComplete;

  /// <summary>
  /// 构造函数
  /// </summary>
  /// <param name="billing">购买处理类</param>
  /// <param name="purchase">订单数据</param>
  /// <param name="onComplete">事件方法</param>
  public SelnenexBillingConsumeListener(SelnenexBilling billing, Purchase purchase, SelnenexEvent<String> onComplete) {
    curBilling = billing;
    curPurchase = purchase;
    this.onComplete = onComplete;
  }

  @Override
  public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    // With no result object the token is not forwarded, and the callback gets status 1 and null.
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onConsumeResponse: null BillingResult");
      if (onComplete != null) onComplete.apply(1, null, "null BillingResult");
      return;
    }

    int status = billingResult.getResponseCode();
    // Removal happens before the callback, so code inside onComplete that reads curBilling no
    // longer finds the purchase.
    if (status == BillingClient.BillingResponseCode.OK)
      curBilling.RemovePurchase(curPurchase);

    SelnenexBilling.Log(0, "onConsumeResponse: " + status);
    if (onComplete != null) onComplete.apply(status, purchaseToken, billingResult.getDebugMessage());
  }
}
