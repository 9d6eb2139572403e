package com.android.billingclient.api;

// Puts one product on sale in the store stand-in (null: none, the store as shipped).
public class BillingTestAccess {
    public static void sell(String sku, String price) {
        BillingClient.sProducts.clear();
        if (sku != null)
            BillingClient.sProducts.add(new SkuDetails(sku, price, sku));
    }
}
