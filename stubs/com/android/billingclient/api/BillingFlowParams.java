// Stand-in for the Play Billing BillingFlowParams.
package com.android.billingclient.api;

/**
 * Keeps only SKU and type, with no getters, unlike the library's.
 */
public class BillingFlowParams {
    String mSku, mType;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams mP = new BillingFlowParams();
        public Builder setSku(String sku) { mP.mSku = sku; return this; }
        public Builder setType(String type) { mP.mType = type; return this; }
        public BillingFlowParams build() { return mP; }
    }
}
