// Stand-in for the Play Billing Purchase and its PurchasesResult.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String mSku, mToken;

    Purchase(String sku, String token) { mSku = sku; mToken = token; }

    public String getSku() { return mSku; }
    public String getPurchaseToken() { return mToken; }

    public static class PurchasesResult {
        private final int mCode;
        private final List<Purchase> mList;

        PurchasesResult(int code, List<Purchase> list) { mCode = code; mList = list; }

        public int getResponseCode() { return mCode; }
        public List<Purchase> getPurchasesList() { return mList; }
    }
}
