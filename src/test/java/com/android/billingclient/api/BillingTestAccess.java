package com.android.billingclient.api;

// One product on sale in the store stand-in (null: none, as shipped).
public class BillingTestAccess {
    public static void sell(String sku, String price) {
        BillingClient.sProducts.clear();
        if (sku != null)
            BillingClient.sProducts.add(new SkuDetails(sku, price, sku));
    }
}
