/*
 * Notified by BillingManager.refreshPurchases once the purchase history query returns, with no
 * result attached.
 */
package ch.nth.cityhighlights.billing;

public interface RefreshPurchaseCallback {
    void onRefreshFinish();
}
