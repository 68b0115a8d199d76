// Stand-in for one device's Google Play store (not Google's code), in memory, behind the BillingClient
// stand-in. Its products are read from store-products.tsv. It answers unpaid: a flow pays only after a
// test's own call to setPaying(true).
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, ProductDetails> products = load();
    /** The fields of the purchases still held, by purchase token. */
    private static final Map<String, Map<String, Object>> held = new LinkedHashMap<>();
    /** The fields of every purchase made, as it was made, consumed ones too. */
    private static final List<Map<String, Object>> made = new ArrayList<>();
    static volatile boolean reachable = true;
    private static volatile boolean paying = false;

    private PlayStore() {
    }

    /** A test's call: while false, connecting answers SERVICE_UNAVAILABLE. */
    public static void setReachable(boolean reachable) {
        PlayStore.reachable = reachable;
    }

    /** A test's call: while true, the billing flows that follow pay. */
    public static void setPaying(boolean paying) {
        PlayStore.paying = paying;
    }

    /** A test's call: forgets every purchase, and makes the store reachable and unpaid again. */
    public static synchronized void reset() {
        held.clear();
        made.clear();
        reachable = true;
        paying = false;
    }

    private static Map<String, ProductDetails> load() {
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlayStore.class.getResourceAsStream("/store-products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    ProductDetails product = new ProductDetails(line.split("\t"));
                    products.put(product.getProductId(), product);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }

    /** The listed products among those asked for, each of the asked type. */
    static List<ProductDetails> details(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            ProductDetails details = products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        return found;
    }

    /** Ends a billing flow: puts what it delivers in bought and answers the flow's result. */
    static synchronized BillingResult buy(BillingFlowParams params, List<Purchase> bought) {
        if (!paying) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "The user canceled the purchase.");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        for (Map<String, Object> purchase : held.values()) {
            if (productId.equals(productOf(purchase))) {
                return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "The item is already owned.");
            }
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("orderId", "GPA." + UUID.randomUUID());
        fields.put("productIds", new JSONArray(Collections.singletonList(productId)));
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        fields.put("purchaseToken", UUID.randomUUID().toString());
        fields.put("quantity", 1);
        fields.put("acknowledged", false);
        fields.put("obfuscatedAccountId", params.obfuscatedAccountId);
        fields.put("obfuscatedProfileId", params.obfuscatedProfileId);
        fields.values().removeIf(Objects::isNull);
        held.put((String) fields.get("purchaseToken"), fields);
        made.add(new LinkedHashMap<>(fields));
        bought.add(new Purchase(new JSONObject(fields)));
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult consume(String purchaseToken) {
        if (held.remove(purchaseToken) == null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
        }
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized BillingResult acknowledge(String purchaseToken) {
        Map<String, Object> purchase = held.get(purchaseToken);
        if (purchase == null) {
            return new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
        }
        purchase.put("acknowledged", true);
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    /** The held purchases of one product type. */
    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Map<String, Object> purchase : held.values()) {
            if (productType.equals(typeOf(purchase))) {
                found.add(new Purchase(new JSONObject(purchase)));
            }
        }
        return found;
    }

    /** A record of every purchase made of one product type. */
    static synchronized List<PurchaseHistoryRecord> history(String productType) {
        List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Map<String, Object> purchase : made) {
            if (productType.equals(typeOf(purchase))) {
                found.add(new PurchaseHistoryRecord(new JSONObject(purchase)));
            }
        }
        return found;
    }

    private static String productOf(Map<String, Object> purchase) {
        return ((JSONArray) purchase.get("productIds")).optString(0);
    }

    private static String typeOf(Map<String, Object> purchase) {
        return products.get(productOf(purchase)).getProductType();
    }
}
