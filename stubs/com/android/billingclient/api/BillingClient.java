// Stand-in for the Play Billing 1.x BillingClient: a local store, empty (unpaid) unless test code fills it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.*;
import java.util.*;

public class BillingClient {
    public interface BillingResponse { int OK = 0, USER_CANCELED = 1; }
    public interface SkuType { String INAPP = "inapp"; }

    static final List<SkuDetails> sProducts = new ArrayList<>(); // on sale
    static final List<Purchase> sOwned = new ArrayList<>(); // bought
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener l) { mListener = l; }

    public static Builder newBuilder(Context c) { return new Builder(); }
    public boolean isReady() { return mReady; }

    /**
     * Always reports OK here; the real client binds to the Play Store service and can fail or
     * disconnect.
     */
    public void startConnection(BillingClientStateListener l) {
        mHandler.post(() -> {
            mReady = true;
            l.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails d : sProducts)
            if (params.mSkus.contains(d.getSku()))
                found.add(d);
        mHandler.post(() -> l.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    // Nothing is paid here: the flow ends as cancelled by the user.
    public int launchBillingFlow(Activity a, BillingFlowParams params) {
        mHandler.post(() -> mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(sOwned));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        List<Purchase> owned = new ArrayList<>(sOwned);
        mHandler.post(() -> l.onPurchaseHistoryResponse(BillingResponse.OK, owned));
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;
        public Builder setListener(PurchasesUpdatedListener l) { mListener = l; return this; }
        /**
         * Accepts a null listener here, where the real builder throws IllegalArgumentException.
         */
        public BillingClient build() { return new BillingClient(mListener); }
    }
}
