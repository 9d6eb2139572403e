/*
 * Wraps one shared Play Billing client for in-app products, created lazily on the application
 * context. Each asynchronous call goes through whenConnected, which runs the request at once if
 * the client is ready and otherwise after starting a connection. Purchase results delivered to the
 * client listener are only logged. isPremium checks the purchases the client reports for the
 * "premium" product.
 */
package ch.nth.cityhighlights.billing;

import android.app.Activity;
import android.app.ActivityThread;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import ch.nth.cityhighlights.util.Utils;

public class BillingManager {
    private static final String PREMIUM = "premium";
    private static BillingClient sClient;

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    private static synchronized BillingClient client() {
        if (sClient == null)
            sClient = BillingClient.newBuilder(ActivityThread.currentApplication())
                    .setListener((code, purchases) -> Utils.doLog("purchase finished: " + code)).build();
        return sClient;
    }

    private static void whenConnected(final Runnable runnable) {
        if (client().isReady()) {
            runnable.run();
            return;
        }
        client().startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                runnable.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Utils.doLog("billing disconnected");
            }
        });
    }

    public static void getSkuDetails(List<String> skus, SkuDetailsResponseListener listener) {
        whenConnected(() -> client().querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skus).setType(SkuType.INAPP).build(), listener));
    }

    public static void startBuyPremiumFlow(Activity activity) {
        whenConnected(() -> client().launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(PREMIUM).setType(SkuType.INAPP).build()));
    }

    public static void refreshPurchases(Activity activity, RefreshPurchaseCallback callback) {
        // The history result is discarded; the callback only signals that the query finished.
        whenConnected(() -> client().queryPurchaseHistoryAsync(SkuType.INAPP, (code, purchases) -> callback.onRefreshFinish()));
    }

    public static boolean isPremium() {
        // A synchronous lookup that returns true as soon as any listed purchase has the "premium"
        // SKU, and false when the list is null or has none.
        List<Purchase> owned = client().queryPurchases(SkuType.INAPP).getPurchasesList();
        if (owned != null)
            for (Purchase purchase : owned)
                if (PREMIUM.equals(purchase.getSku()))
                    return true;
        return false;
    }
}
