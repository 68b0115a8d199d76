/*
 * Bridges billing client connection events. Setup completion is forwarded to a SelnenexEvent with
 * the response code and debug message, and a lost service connection calls
 * SelnenexBilling.ReConnect.
 */
package com.selnenex.business;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class SelnenexBillingStateListener implements BillingClientStateListener {
  /// <summary>
  /// 连接状态回调名称
  /// </summary>
  public static final String eventName = "OnConnectStateResult";

  private SelnenexBilling curBilling;
  private SelnenexEvent onComplete;

  public SelnenexBillingStateListener(SelnenexBilling billing, SelnenexEvent onComplete) {
    curBilling = billing;
    this.onComplete = onComplete;
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    // Any exception, including one caused by a null result, is logged and swallowed, and
    // onComplete is then not called.
    try {
      int status = billingResult.getResponseCode();
      if (onComplete != null) onComplete.apply(status, null, billingResult.getDebugMessage());
    } catch (Exception e) {
      SelnenexBilling.Log(2, e.toString());
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    try {
      curBilling.ReConnect();
    } catch (Exception e) {
      SelnenexBilling.Log(2, e.toString());
    }
  }
}
