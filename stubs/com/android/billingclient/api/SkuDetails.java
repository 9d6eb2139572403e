// Stand-in for the Play Billing SkuDetails: a product on sale.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku, mPrice, mTitle;

    SkuDetails(String sku, String price, String title) { mSku = sku; mPrice = price; mTitle = title; }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
}
