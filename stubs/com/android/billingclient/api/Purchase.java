// Stand-in for the Play Billing Purchase and its PurchasesResult.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String mSku;

    Purchase(String sku) { mSku = sku; }

    public String getSku() { return mSku; }

    public static class PurchasesResult {
        private final List<Purchase> mList;

        PurchasesResult(List<Purchase> list) { mList = list; }

        public List<Purchase> getPurchasesList() { return mList; }
    }
}
