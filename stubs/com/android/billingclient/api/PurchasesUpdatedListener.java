// Stand-in for the Play Billing 1.x PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener { void onPurchasesUpdated(int responseCode, List<Purchase> purchases); }
