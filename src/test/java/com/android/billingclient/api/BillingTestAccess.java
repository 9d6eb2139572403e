package com.android.billingclient.api;

// Test code only: puts one product on sale (null: none) or makes the premium product owned in the store stand-in.
public class BillingTestAccess {
    public static void sell(String sku, String price) {
        BillingClient.sProducts.clear();
        if (sku != null)
            BillingClient.sProducts.add(new SkuDetails(sku, price, sku));
    }

    public static void setPremium(boolean paid) {
        BillingClient.sOwned.clear();
        if (paid)
            BillingClient.sOwned.add(new Purchase("premium"));
    }
}
