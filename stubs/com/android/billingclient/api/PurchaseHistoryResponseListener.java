// Stand-in for the Play Billing 1.x PurchaseHistoryResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener { void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases); }
