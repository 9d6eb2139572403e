// Stand-in for the Play Billing SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps only fields, with no getSkusList or getSkuType, unlike the library.
 */
public class SkuDetailsParams {
    List<String> mSkus;
    String mType;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final SkuDetailsParams mP = new SkuDetailsParams();
        public Builder setSkusList(List<String> skus) { mP.mSkus = skus; return this; }
        public Builder setType(String type) { mP.mType = type; return this; }
        public SkuDetailsParams build() { return mP; }
    }
}
