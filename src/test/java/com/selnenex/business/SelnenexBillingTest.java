/*
 * Tests the SelnenexBilling plug-in end to end under Robolectric, against the in-memory PlayStore
 * behind BillingClient, by reading the JSON strings that UnityPlayer.messages collected. Each test
 * starts with the store reset, the message list emptied, and the plug-in initialised with
 * "coins_100,remove_ads" and "vip_monthly" as its two id lists; tearDown disposes whichever
 * instance is then current. A purchase pays only after PlayStore.setPaying(true), and its result
 * reaches the plug-in only when the main Looper is idled, so buy does both steps. The helpers pick
 * messages by eventName and parse the data field, whose JSON is carried as a string.
 */
package com.selnenex.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives the plug-in as Unity does, and reads what the UnityPlayer stand-in kept. */
@RunWith(RobolectricTestRunner.class)
public class SelnenexBillingTest {
    /**
     * The instance made in setUp; initFailIsSentOncePerCode replaces it with a new one after
     * Dispose.
     */
    private SelnenexBilling billing;

    /** What a callback was given. */
    static class Reply<T> implements SelnenexEvent<T> {
        /**
         * No callback here gives -99, so a Reply still at -99 shows the callback never ran; the
         * setup-finished check relies on this.
         */
        int status = -99;
        T results;
        String msg;

        public void apply(int status, T results, String msg) {
            this.status = status;
            this.results = results;
            this.msg = msg;
        }
    }

    @Before
    public void setUp() {
        // PlayStore's state is static, so held purchases and the reachable and paying flags would
        // carry into the next test without this; the same goes for the static message list.
        PlayStore.reset();
        UnityPlayer.messages.clear();
        billing = init();
    }

    @After
    public void tearDown() {
        // This is null after a test's own Dispose, so it is checked first.
        if (SelnenexBilling.getCurrentBilling() != null) {
            SelnenexBilling.getCurrentBilling().Dispose();
        }
    }

    private static SelnenexBilling init() {
        SelnenexBilling.Init(Robolectric.buildActivity(Activity.class).setup().get(), "coins_100,remove_ads", "vip_monthly");
        return SelnenexBilling.getCurrentBilling();
    }

    /** The messages Unity got for one event. */
    private static List<JSONObject> sent(String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            JSONObject json = new JSONObject(message);
            // Messages without an eventName are skipped.
            if (eventName.equals(json.optString("eventName"))) {
                found.add(json);
            }
        }
        return found;
    }

    private static JSONObject last(String eventName) throws Exception {
        List<JSONObject> found = sent(eventName);
        // Fails with the event's name instead of an index error when nothing was sent.
        assertFalse(eventName + " was not sent", found.isEmpty());
        return found.get(found.size() - 1);
    }

    private static JSONObject data(JSONObject message) throws Exception {
        // data holds JSON encoded as a string, so it is parsed a second time.
        return new JSONObject(message.getString("data"));
    }

    /** The products a message carries, by id. */
    private static Map<String, JSONObject> products(JSONObject message) throws Exception {
        Map<String, JSONObject> products = new HashMap<>();
        JSONArray list = new JSONArray(message.getString("data"));
        for (int i = 0; i < list.length(); i++) {
            // A repeated productId would overwrite the earlier entry, so the keySet checks show
            // which ids came, not how many times.
            products.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
        }
        return products;
    }

    private static void runMainLooper() {
        // The BillingClient stub posts a flow's end to the main Looper; idling runs that post, so
        // OnPurchaseUpdated is sent before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A paid purchase through the plug-in: the message Unity got for it. */
    private JSONObject buy(String productId) throws Exception {
        // Otherwise the store answers USER_CANCELED.
        PlayStore.setPaying(true);
        // 0 only means the flow started; the purchase arrives after the Looper runs.
        assertEquals(0, billing.Purchase(productId, "player-7"));
        runMainLooper();
        return last("OnPurchaseUpdated");
    }

    @Test
    public void initSendsTheProducts() throws Exception {
        JSONObject init = last("onInitSuccess");
        assertEquals(0, init.getInt("code"));
        // All three ids, from both lists, come in the one init message.
        assertEquals(Set.of("coins_100", "remove_ads", "vip_monthly"), products(init).keySet());
        JSONObject coins = products(init).get("coins_100");
        assertEquals("$0.99", coins.getString("formattedPrice"));
        // 0.99 × 1,000,000 = 990000 micros.
        assertEquals(990000, coins.getLong("priceAmountMicros"));
        assertTrue(billing.IsConnectRead());
    }

    @Test
    public void productDetailsMergeBothTypes() throws Exception {
        billing.UnityQueryProductDetails("s1", "coins_100", "vip_monthly");
        // One message for ids of both types shows the two answers were merged.
        assertEquals(1, sent("onProductDetailsResult").size());
        JSONObject result = last("onProductDetailsResult");
        assertEquals("s1", result.getString("seqId"));
        assertEquals(0, result.getInt("code"));
        assertEquals(Set.of("coins_100", "vip_monthly"), products(result).keySet());
    }

    @Test
    public void paidPurchaseArrivesWithItsFields() throws Exception {
        JSONObject update = buy("coins_100");
        assertEquals(0, update.getInt("code"));
        JSONObject purchase = data(update);
        assertEquals("coins_100", purchase.getString("productId"));
        // The second argument given to Purchase comes back as customData.
        assertEquals("player-7", purchase.getString("customData"));
        assertFalse(purchase.getString("purchaseToken").isEmpty());
        assertFalse(purchase.getBoolean("isAcknowledged"));
    }

    @Test
    public void consumeDropsThePurchase() throws Exception {
        buy("coins_100");
        billing.UnityConsumeProduct("s2", "coins_100");
        JSONObject consumed = last("OnConsumeResult");
        assertEquals(0, consumed.getInt("code"));
        assertEquals("s2", consumed.getString("seqId"));
        // Code 1 with this error, not the store's 8 for an unknown token, shows the plug-in itself
        // dropped the consumed purchase.
        billing.UnityConsumeProduct("s3", "coins_100");
        assertEquals(1, last("OnConsumeResult").getInt("code"));
        assertEquals("not have purchase", last("OnConsumeResult").getString("error"));
        // Consuming freed the item; without it the store would answer ITEM_ALREADY_OWNED (7).
        assertEquals(0, buy("coins_100").getInt("code"));
    }

    @Test
    public void acknowledgeAHeldPurchase() throws Exception {
        buy("coins_100");
        Reply<List<Purchase>> owned = new Reply<>();
        // The stubbed queries call back before returning, so owned.results can be read at once.
        billing.QueryPurchasesAsync("inapp", owned);
        Reply<BillingResult> acknowledged = new Reply<>();
        billing.AcknowledgePurchase(owned.results.get(0), acknowledged);
        assertEquals(0, acknowledged.status);

        billing.QueryPurchasesAsync("inapp", owned);
        assertTrue(owned.results.get(0).isAcknowledged());
        // The store would answer OK again, so this 1 comes from the plug-in's own check of an
        // acknowledged purchase.
        billing.AcknowledgePurchase(owned.results.get(0), acknowledged);
        assertEquals(1, acknowledged.status);
    }

    @Test
    public void ownedPurchasesAreSentWithTheResult() throws Exception {
        buy("coins_100");
        // Drops the update buy left, so only what the query sends is counted.
        UnityPlayer.messages.clear();
        billing.UnityQueryPurchasesAsync("s4", "inapp");
        // Each held purchase is sent as its own OnPurchaseUpdated, besides OnQueryPurchasesResult.
        assertEquals(1, sent("OnPurchaseUpdated").size());
        assertEquals("coins_100", data(last("OnPurchaseUpdated")).getString("productId"));
        assertEquals("s4", last("OnQueryPurchasesResult").getString("seqId"));
    }

    @Test
    public void restoreSendsEachTypeOnce() throws Exception {
        buy("coins_100");
        buy("vip_monthly");
        UnityPlayer.messages.clear();
        billing.UnityRestorePurchasesAsync("s5");
        // One inapp and one subscription are held, so restore covers both types.
        assertEquals(2, sent("OnPurchaseUpdated").size());
        assertEquals("s5", last("onRestorePurchase").getString("seqId"));

        UnityPlayer.messages.clear();
        billing.UnityRestorePurchasesAsync("s6");
        // Purchases already restored are not sent again, yet the restore still reports code 0.
        assertEquals(0, sent("OnPurchaseUpdated").size());
        assertEquals(0, last("onRestorePurchase").getInt("code"));
    }

    @Test
    public void historyKeepsAConsumedPurchase() throws Exception {
        buy("coins_100");
        billing.UnityConsumeProduct("s7", "coins_100");
        // History lists every purchase made, so the consumed one still appears.
        billing.UnityQueryPurchaseHistoryAsync("s8");
        JSONObject history = last("OnPurchaseHistoryResult");
        assertEquals(0, history.getInt("code"));
        JSONArray records = new JSONArray(history.getString("data"));
        assertEquals(1, records.length());
        // The products value is read as text, so contains is used.
        assertTrue(records.getJSONObject(0).getString("products").contains("coins_100"));
    }

    @Test
    public void connectionEndsReconnectsAndIsDisposed() throws Exception {
        billing.DisConnect();
        assertFalse(billing.IsConnectRead());
        billing.ReConnect();
        // ReConnect may finish later, so this polls every 100 ms for up to 150 tries (15 s).
        for (int i = 0; i < 150 && !billing.IsConnectRead(); i++) {
            Thread.sleep(100);
        }
        assertTrue(billing.IsConnectRead());

        billing.Dispose();
        assertNull(SelnenexBilling.getCurrentBilling());
        assertFalse(billing.IsConnectRead());
        // After Dispose, ReConnect starts nothing.
        billing.ReConnect();
        assertFalse(billing.reConnecting);
        // Init after Dispose makes a new instance.
        assertNotSame(billing, init());
    }

    @Test
    public void initFailIsSentOncePerCode() throws Exception {
        billing.Dispose();
        UnityPlayer.messages.clear();
        // startConnection then answers SERVICE_UNAVAILABLE (2).
        PlayStore.setReachable(false);
        billing = init();
        // A second failure with the same code 2 must not send onInitFail again.
        billing.InitBillingConnection();
        assertEquals(1, sent("onInitFail").size());
        assertEquals(2, last("onInitFail").getInt("code"));
        assertEquals(0, sent("onInitSuccess").size());

        PlayStore.setReachable(true);
        billing.InitBillingConnection();
        assertEquals(1, sent("onInitSuccess").size());
    }

    @Test
    public void purchaseOfAnUnloadedIdFails() throws Exception {
        // The id was never loaded, so 1 comes back at once and the update is sent without the
        // Looper.
        assertEquals(1, billing.Purchase("no_such_product", "player-7"));
        JSONObject update = last("OnPurchaseUpdated");
        assertEquals(1, update.getInt("code"));
        assertTrue(update.getString("error").startsWith("Can not found product detailses"));
    }

    @Test
    public void failedFlowsSendTheProductsDetails() throws Exception {
        // paying is still false, so the store answers USER_CANCELED (1), yet the update names the
        // product.
        assertEquals(0, billing.Purchase("coins_100", "player-7"));
        runMainLooper();
        JSONObject canceled = last("OnPurchaseUpdated");
        assertEquals(1, canceled.getInt("code"));
        assertEquals("coins_100", data(canceled).getString("productId"));

        buy("coins_100");
        // The first buy holds coins_100, so the second gets ITEM_ALREADY_OWNED (7), still with the
        // product's details.
        JSONObject owned = buy("coins_100");
        assertEquals(7, owned.getInt("code"));
        assertEquals("coins_100", data(owned).getString("productId"));
    }

    @Test
    public void listenersPassNullAndFailedResultsOn() throws Exception {
        BillingResult down = new BillingResult(2, "down");
        Reply<List<ProductDetails>> details = new Reply<>();
        // A null BillingResult becomes status 1.
        new SelnenexBillingProductDetailsResponseListener(details).onProductDetailsResponse(null, new ArrayList<>());
        assertEquals(1, details.status);
        new SelnenexBillingProductDetailsResponseListener(details).onProductDetailsResponse(down, new ArrayList<>());
        assertEquals(2, details.status);
        // A failed result passes its code on with no list, though an empty list was given.
        assertNull(details.results);

        Reply<List<Purchase>> purchases = new Reply<>();
        new SelnenexBillingPurchasesQueryListener(billing, purchases).onQueryPurchasesResponse(null, new ArrayList<>());
        assertEquals(1, purchases.status);
        new SelnenexBillingPurchasesQueryListener(billing, purchases).onQueryPurchasesResponse(down, new ArrayList<>());
        assertEquals(2, purchases.status);
        assertNull(purchases.results);

        Reply<List<PurchaseHistoryRecord>> history = new Reply<>();
        new SelnenexBillingPurchaseHistoryListener(history).onPurchaseHistoryResponse(null, new ArrayList<>());
        assertEquals(1, history.status);
        new SelnenexBillingPurchaseHistoryListener(history).onPurchaseHistoryResponse(down, new ArrayList<>());
        assertEquals(2, history.status);
        assertNull(history.results);

        Reply<BillingResult> acknowledged = new Reply<>();
        new SelnenexBillingAcknowledgeListener(billing, null, acknowledged).onAcknowledgePurchaseResponse(null);
        assertEquals(1, acknowledged.status);

        Reply<Object> connected = new Reply<>();
        new SelnenexBillingStateListener(billing, connected).onBillingSetupFinished(null);
        // onBillingSetupFinished(null) does not call the callback, so status stays -99.
        assertEquals(-99, connected.status);

        new SelnenexPurchasesUpdatedListener(billing).onPurchasesUpdated(null, null);
        assertEquals("null BillingResult", last("OnPurchaseUpdated").getString("error"));
        int updates = sent("OnPurchaseUpdated").size();
        new SelnenexPurchasesUpdatedListener(billing).onPurchasesUpdated(new BillingResult(0, ""), null);
        // An OK result with a null list sends no update.
        assertEquals("an OK update with no list reports nothing", updates, sent("OnPurchaseUpdated").size());

        // A purchase the store no longer holds: consuming it fails and it stays tracked.
        buy("coins_100");
        // The store forgets the purchase while the plug-in still tracks it.
        PlayStore.reset();
        billing.UnityConsumeProduct("s9", "coins_100");
        assertEquals(8, last("OnConsumeResult").getInt("code"));
        billing.UnityConsumeProduct("s10", "coins_100");
        // The store's ITEM_NOT_OWNED (8) passes through both times, so the plug-in kept the
        // purchase instead of answering its own 1.
        assertEquals(8, last("OnConsumeResult").getInt("code"));
        Reply<String> consumed = new Reply<>();
        new SelnenexBillingConsumeListener(billing, null, consumed).onConsumeResponse(null, "token");
        assertEquals(1, consumed.status);
    }
}
