/*
 * Holds the fragments' shared dialogs, the ad view and the favorite requests. The dialogs take
 * their localized texts by key from the loaded localization plist. Each favorite action sends one
 * backend request through send. Only on a 2xx answer does it mirror the change in the local
 * provider tables through the models and then call onSuccess; any other status, or a failure while
 * storing, gives onError.
 */
package ch.nth.cityhighlights.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.user.User;

public class FragmentUtils {

    private static String text(Context context, String key) {
        return PlistParser.getStringProperty(LocalizationLoader.getInstance(context).getLocalizations(), key);
    }

    private static void showDialog(FragmentActivity activity, String messageKey, boolean cancel, DialogInterface.OnClickListener ok) {
        // The builder gets the activity itself, because a dialog needs an activity window; button
        // labels are localized as well.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(text(activity, messageKey))
                .setPositiveButton(text(activity, "ok"), ok);
        // The cancel button has no listener, so it only closes the dialog.
        if (cancel)
            builder.setNegativeButton(text(activity, "General.Cancel"), null);
        builder.show();
    }

    public static void displayLoginRequiredDialog(final FragmentActivity activity) {
        // There is no cancel button, so the positive button always leads to the login screen; the
        // back key can still dismiss the dialog.
        showDialog(activity, "Login.Required.Message", false, (dialog, which) -> Utils.showLoginActivity(activity));
    }

    public static void displayLoginConfirmationDialog(final FragmentActivity activity) {
        showDialog(activity, "Login.Confirmation.Message", true, (dialog, which) -> Utils.showLoginActivity(activity));
    }

    public static void displayLogoutConfirmationDialog(final FragmentActivity activity) {
        showDialog(activity, "Logout.Confirmation.Message", true, (dialog, which) -> {
            // The stored user is cleared first so that reloadTitles sees an anonymous user; the
            // cast requires the activity to be Main.
            User.logOut(activity);
            ((Main) activity).reloadTitles();
        });
    }

    // stand-in for the ad service: a plain placeholder view
    public static void setMasAdView(FrameLayout container) {
        // Adds a light gray "Ad" label instead of an ad view.
        TextView ad = new TextView(container.getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.LTGRAY);
        // The height is 50 density-independent pixels; at a density of 3.0 that is 150 pixels.
        int height = Math.round(50 * container.getResources().getDisplayMetrics().density);
        // Existing children are not removed, so repeated calls stack labels in the container.
        container.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public static void createFavoritesGroup(FragmentActivity activity, HFavoritesGroup group, GenericResponseListener listener) {
        // The callback holds the application context, so it does not reference the activity.
        final Context context = activity.getApplicationContext();
        try {
            JSONObject body = new JSONObject().put("cityId", group.getCityId()).put("name", group.getName()).put("type", group.getType());
            // The stored group is the backend's answer, so the local row takes the server's id
            // rather than the request body.
            send(context, "POST", "/groups", body, json -> HFavoritesGroup.store(context, json), listener);
        } catch (Exception e) {
            Utils.doLogException(e);
            // A failure while building the body reports onError without sending a request.
            listener.onError();
        }
    }

    public static void removeFavoritesGroup(FragmentActivity activity, final HFavoritesGroup group, GenericResponseListener listener) {
        final Context context = activity.getApplicationContext();
        // Local removal waits for a 2xx answer; any other status leaves the local data untouched.
        send(context, "DELETE", "/groups/" + group.getId(), null, json -> HFavoritesGroup.delete(context, group.getId()), listener);
    }

    public static void createFavoriteLocation(FragmentActivity activity, FavoriteLocation location, GenericResponseListener listener) {
        // POST lets the backend assign the id, which sendLocation then stores locally.
        sendLocation(activity, "POST", "/locations", location, listener);
    }

    public static void updateFavoriteLocation(FragmentActivity activity, FavoriteLocation location, GenericResponseListener listener) {
        // PUT goes to the location's current id, and the id in the answer is written back before
        // storing.
        sendLocation(activity, "PUT", "/locations/" + location.getId(), location, listener);
    }

    public static void removeFavoriteLocation(FragmentActivity activity, final FavoriteLocation location, GenericResponseListener listener) {
        final Context context = activity.getApplicationContext();
        send(context, "DELETE", "/locations/" + location.getId(), null, json -> FavoriteLocation.delete(context, location.getId()), listener);
    }

    public static void genericCouponFavoriteRequestor(FragmentActivity activity, final int couponId, final boolean favorite, GenericResponseListener listener) {
        final Context context = activity.getApplicationContext();
        try {
            // Only the favorite flag is sent and mirrored locally.
            send(context, "PUT", "/coupons/" + couponId + "/favorite", new JSONObject().put("favorite", favorite),
                    json -> Coupon.setFavorite(context, couponId, favorite), listener);
        } catch (Exception e) {
            Utils.doLogException(e);
            listener.onError();
        }
    }

    public static void genericHighlightInfoValuesRequestor(FragmentActivity activity, final String highlightId, final boolean favorite, int rate,
                                                           GenericResponseListener listener) {
        final Context context = activity.getApplicationContext();
        try {
            // The rate goes to the backend, but only the favorite flag is written locally.
            send(context, "PUT", "/highlights/" + highlightId + "/favorite", new JSONObject().put("favorite", favorite).put("rate", rate),
                    json -> HItem.setFavorite(context, highlightId, favorite), listener);
        } catch (Exception e) {
            Utils.doLogException(e);
            listener.onError();
        }
    }

    // the backend answers the location with its own id, which the local copy then takes
    private static void sendLocation(FragmentActivity activity, String method, String path, final FavoriteLocation location,
                                     GenericResponseListener listener) {
        final Context context = activity.getApplicationContext();
        // toJson runs when the request starts, so later changes to the object are not sent.
        send(context, method, path, location.toJson(), json -> {
            // The object is changed in place, so the caller's reference holds the backend id after
            // success; an answer without an id throws and becomes onError.
            location.setId(json.getString("id"));
            // store upserts one row by id without clearing the other rows.
            FavoriteLocation.store(context, location);
        }, listener);
    }

    // the store runs on the main thread on a 2xx answer; the listener learns the outcome there
    private static void send(Context context, String method, String path, JSONObject body, final AsyncGetISRequestor.JsonStore store,
                             final GenericResponseListener listener) {
        AsyncGetISRequestor.request(context, method, path, body, (status, json) -> {
            // Integer division maps 200 to 299 to 2, so any 2xx counts as success, while 0 or 404
            // do not.
            boolean ok = status / 100 == 2;
            if (ok) {
                try {
                    // The store runs before the listener, so onSuccess sees the local tables
                    // already updated.
                    store.store(json);
                } catch (Exception e) {
                    Utils.doLogException(e);
                    // A storing failure turns a 2xx answer into onError even though the backend
                    // has applied the change.
                    ok = false;
                }
            }
            if (ok)
                listener.onSuccess();
            else
                listener.onError();
        });
    }
}
