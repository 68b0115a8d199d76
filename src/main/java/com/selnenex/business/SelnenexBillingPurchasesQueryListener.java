/*
 * Receives the result of a Google Play owned-purchases query. On OK it records the list in
 * SelnenexBilling through AddPurchase, then reports the code, the list and a message to an
 * optional SelnenexEvent. The acknowledge and consume listeners remove entries from that same
 * SelnenexBilling store when their requests succeed.
 */
package com.selnenex.business;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/// <summary>
/// Google Play 查询订单回调事件
/// </summary>
public class SelnenexBillingPurchasesQueryListener implements PurchasesResponseListener {
  /// <summary>
  /// Google Play 查询订单回调名称
  /// </summary>
  public static final String eventName = "OnQueryPurchasesResult";

  /**
   * The SelnenexBilling that stores purchases returned by a successful query.
   */
  private SelnenexBilling curBilling;
  private SelnenexEvent<List<Purchase>> onComplete;

  /// <summary>
  /// 构造函数
  /// </summary>
  /// <param name="billing">购买处理类</param>
  /// <param name="onComplete">事件方法</param>
  public SelnenexBillingPurchasesQueryListener(SelnenexBilling billing, SelnenexEvent<List<Purchase>> onComplete) {
    curBilling = billing;
    this.onComplete = onComplete;
  }

  @Override
  public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onQueryPurchasesResponse: null BillingResult");
      if (onComplete != null) onComplete.apply(1, null, "null BillingResult");
      return;
    }

    int status = billingResult.getResponseCode();
    String msg;
    // On a non-OK code nothing is added and the list becomes null before the callback.
    if (status != BillingClient.BillingResponseCode.OK)
    {
      msg = billingResult.getDebugMessage();
      purchases = null;
      SelnenexBilling.Log(2, String.format("onPurchasesUpdated: %s %s", status, msg));
    }
    else {
      SelnenexBilling.Log(0, "onQueryPurchasesResponse: OK");
      // A null list with an OK code skips AddPurchase but is still reported as success with null
      // results.
      if (purchases != null)
        curBilling.AddPurchase(purchases);
      msg = "Success.";
    }
    if (onComplete != null) onComplete.apply(status, purchases, msg);
  }
}
