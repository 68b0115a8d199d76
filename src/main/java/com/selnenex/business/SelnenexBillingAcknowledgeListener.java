/*
 * Receives the result of a Google Play acknowledge request for one purchase. On an OK code it
 * removes that purchase from the owning SelnenexBilling, then passes the code, the result and its
 * debug message to an optional SelnenexEvent.
 */
package com.selnenex.business;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/// <summary>
/// Google Play 核实订单回调事件
/// </summary>
public class SelnenexBillingAcknowledgeListener implements AcknowledgePurchaseResponseListener {
  /// <summary>
  /// Google Play 核实订单回调名称
  /// </summary>
  public static final String eventName = "OnAcknowledgePurchaseResult";

  /**
   * The purchase is fixed when the listener is built, so each acknowledge request needs its own
   * instance.
   */
  private SelnenexBilling curBilling;
  private Purchase curPurchase;
  private SelnenexEvent<BillingResult> onComplete;

  /// <summary>
  /// 构造函数
  /// </summary>
  /// <param name="billing">购买处理类</param>
  /// <param name="purchase">订单数据</param>
  /// <param name="onComplete">事件方法</param>
  public SelnenexBillingAcknowledgeListener(SelnenexBilling billing, Purchase purchase, SelnenexEvent<BillingResult> onComplete) {
    curBilling = billing;
    curPurchase = purchase;
    this.onComplete = onComplete;
  }

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    // A null result is reported as status 1 with no result object, and RemovePurchase is skipped.
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onAcknowledgePurchaseResponse: null BillingResult");
      if (onComplete != null) onComplete.apply(1, null, "null BillingResult");
      return;
    }

    // Only an OK code removes the purchase, and the callback still fires with any other code.
    int status = billingResult.getResponseCode();
    if (status == BillingClient.BillingResponseCode.OK)
      curBilling.RemovePurchase(curPurchase);
    SelnenexBilling.Log(0, "onAcknowledgePurchaseResponse: " + status);
    if (onComplete != null) onComplete.apply(status, billingResult, billingResult.getDebugMessage());
  }
}
