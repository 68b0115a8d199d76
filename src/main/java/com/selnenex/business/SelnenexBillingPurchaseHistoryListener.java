/*
 * Turns a Google Play purchase history response into one SelnenexEvent call with the code, the
 * record list and a message. It holds no state except the callback.
 */
package com.selnenex.business;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

/// <summary>
/// Google Play 查询购买历史回调事件
/// </summary>
public class SelnenexBillingPurchaseHistoryListener implements PurchaseHistoryResponseListener {
  /// <summary>
  /// Google Play 查询购买历史回调名称
  /// </summary>
  public static final String eventName = "OnPurchaseHistoryResult";

  private SelnenexEvent<List<PurchaseHistoryRecord>> onComplete;

  /// <summary>
  /// 构造函数
  /// </summary>
  /// <param name="onComplete">事件方法</param>
  public SelnenexBillingPurchaseHistoryListener(SelnenexEvent<List<PurchaseHistoryRecord>> onComplete) {
    this.onComplete = onComplete;
  }

  @Override
  public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
    // A null result ends here with status 1, null records and fixed text, and the status check
    // below never runs.
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onPurchaseHistoryResponse: null BillingResult");
      if (onComplete != null) onComplete.apply(1, null, "null BillingResult");
      return;
    }

    int status = billingResult.getResponseCode();
    String msg;
    // Non-OK codes null out the record list and forward the debug message, so code 6 produces
    // apply(6, null, debugMessage).
    if (status != BillingClient.BillingResponseCode.OK)
    {
      msg = billingResult.getDebugMessage();
      purchasesList = null;
      SelnenexBilling.Log(2, String.format("onPurchaseHistoryResponse: %s %s", status, msg));
    }
    else {
      SelnenexBilling.Log(0, "onPurchaseHistoryResponse: OK");
      // On OK the list is forwarded as received and is not checked for null or empty.
      msg = "Success.";
    }
    if (onComplete != null) onComplete.apply(status, purchasesList, msg);
  }
}
