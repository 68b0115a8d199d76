package com.selnenex.business;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays Unity's part once, under Robolectric. It starts the plug-in with ids from the
 * stand-in store's products (stubs/store-products.tsv), makes each Unity call, and lets the main Looper
 * run where Play posts the purchase flow's end. The UnityPlayer stand-in prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelnenexBilling.Init(activity, "coins_100,remove_ads", "vip_monthly");
        SelnenexBilling billing = SelnenexBilling.getCurrentBilling();
        billing.UnityQueryProductDetails("1", "coins_100,remove_ads", "vip_monthly");
        billing.Purchase("coins_100", "player-42");
        shadowOf(Looper.getMainLooper()).idle();
        billing.UnityQueryPurchasesAsync("2", "inapp");
        billing.UnityRestorePurchasesAsync("3");
        billing.UnityQueryPurchaseHistoryAsync("4");
        billing.UnityConsumeProduct("5", "coins_100");
        billing.Dispose();
    }
}
