/*
 * Handles purchase-flow results from Google Play and reports them through
 * SelnenexBilling.SendCallBack under the OnPurchaseUpdated event name. An OK code records the
 * purchases in SelnenexBilling and sends one callback per purchase. Any other code is logged by
 * reason, then sends one callback per returned purchase, or a single callback built from product
 * details when no purchases came back. An exception in either branch becomes one callback that
 * carries the exception text.
 */
package com.selnenex.business;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import org.json.JSONObject;

/// <summary>
/// Google Play 购买回调事件
/// </summary>
public class SelnenexPurchasesUpdatedListener implements PurchasesUpdatedListener {
  /// <summary>
  /// Google Play 购买回调名称
  /// </summary>
  public static final String eventName = "OnPurchaseUpdated";
  /**
   * Static, so every instance shares it. When a failed update carries no purchases, it selects
   * which product's details go into the callback.
   */
  public static String curProductId;

  private SelnenexBilling curBilling;

  public SelnenexPurchasesUpdatedListener(SelnenexBilling billing) {
    curBilling = billing;
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult == null) {
      SelnenexBilling.Log(2, "onPurchasesUpdated: null BillingResult");
      SelnenexBilling.SendCallBack(eventName, 1, null, "null BillingResult", null);
      return;
    }

    int status = billingResult.getResponseCode();
    // The try covers both branches, so an exception from account lookup or JSON building is
    // reported with the outer status and null data.
    try {
      if (status == BillingClient.BillingResponseCode.OK)
        OnPurchasesSuccess(billingResult, purchases);
      else
        OnPurchasesFail(billingResult, purchases);

    } catch (Exception e) {
      String errMsg = e.toString();
      SelnenexBilling.Log(2, errMsg);
      SelnenexBilling.SendCallBack(eventName, status, null, errMsg, null);
    }
  }

  void OnPurchasesSuccess(BillingResult result, List<Purchase> purchases) {
    SelnenexBilling.Log(0, "onPurchasesUpdated: OK");
    int responseCode = result.getResponseCode();

    // Purchases are recorded in curBilling before any per-purchase callback is sent. A null list,
    // like an empty one, has nothing to record or report.
    if (purchases == null)
      return;
    curBilling.AddPurchase(purchases);

    for (Purchase purchase : purchases)
    {
      AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
      String id = accountIdentifiers.getObfuscatedProfileId();
      String extraInfo = accountIdentifiers.getObfuscatedAccountId();
      JSONObject outJSON = curBilling.GetPurchaseJson(purchase);

      String msg;
      // Status stays -1 unless the purchase is PURCHASED and its JSON was built. A pending
      // purchase sends -1 with "ProductState = " plus its state number, while a purchased one with
      // JSON sends the result's OK code.
      int status = -1;
      if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        if (outJSON != null) {
          status = responseCode;
          msg = "Success";
        } else
          msg = "Creat Purchase json failed. id = " + id;
      } else
        msg = "ProductState = " + purchase.getPurchaseState();

      // extraInfo carries the account id from the purchase's account identifiers, and the profile
      // id shows up only in the JSON failure message.
      SelnenexBilling.SendCallBack(eventName, status, outJSON, msg, extraInfo);
    }
  }

  void OnPurchasesFail(BillingResult result, List<Purchase> purchases) {
    SelnenexBilling.Log(0, "onPurchasesUpdated: fail");
    int status = result.getResponseCode();
    String debugMessage = result.getDebugMessage();

    // The switch only picks the log text, and every case continues to the same callbacks below.
    switch (status) {
      case BillingClient.BillingResponseCode.USER_CANCELED:
        SelnenexBilling.Log(2, "onPurchasesUpdated: USER_CANCELED");
        break;
      case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
        SelnenexBilling.Log(2, "onPurchasesUpdated: ITEM_ALREADY_OWNED");
        break;
      case 5: // DEVELOPER_ERROR
        SelnenexBilling.Log(2, "onPurchasesUpdated: Developer error means that Google Play " +
                "does not recognize the configuration. If you are just getting started, " +
                "make sure you have configured the application correctly in the " +
                "Google Play Console. The SKU product ID must match and the APK you " +
                "are using must be signed with release keys."
        );
        break;
      default:
        SelnenexBilling.Log(2, String.format("onPurchasesUpdated: %s %s", status, debugMessage));
        break;
    }

    if (purchases != null) {
      for (Purchase purchase : purchases) {
        SelnenexBilling.SendCallBack(eventName, status, curBilling.GetPurchaseJson(purchase), "onPurchasesUpdated fail. debugMessage = " + debugMessage, null);
      }
    }else {
      // With no purchase list, the product named by curProductId supplies the JSON payload. When
      // curProductId is null, the callback sends null data and the debug message only.
      if (curProductId != null) {
        ProductDetails info = curBilling.GetProductDetails(curProductId);
        JSONObject json = curBilling.GetProductDetailJson(info);
        SelnenexBilling.SendCallBack(eventName, status, json, debugMessage, null);
      }
      else
        SelnenexBilling.SendCallBack(eventName, status, null, debugMessage, null);
    }
  }
}
