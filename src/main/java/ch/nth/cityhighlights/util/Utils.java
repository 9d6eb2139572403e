/*
 * Static helpers used across screens: logging and short toasts, checks for login, premium,
 * location permission and network, and text formatting. A private preference file named "utils"
 * holds the shared state, which paired setters and getters write and read: last sync time, forced
 * language and download flags. It also builds a SKU lookup map from billing results and an MD5 hex
 * string.
 */
package ch.nth.cityhighlights.util;

import android.Manifest;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.LoginActivity;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.models.user.User;

public class Utils {
    private static final String TAG = "CityHighlights";

    /**
     * Every preference in this class goes to the private "utils" file, which is separate from the
     * file PreferenceHelper uses.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("utils", Context.MODE_PRIVATE);
    }

    // stand-in for the analytics service: a log line
    public static void sendGAScreenView(Context context, String screen) {
        doLog("screen view: " + screen);
    }

    public static void doLog(String message) {
        Log.d(TAG, message);
    }

    public static void doLogException(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void doToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isPremiumUser() {
        return BillingManager.isPremium();
    }

    // context is null when a late callback (F:898, billing) runs after its screen was left
    public static boolean isUserLoggedIn(Context context) {
        // Logged in means the stored user's type differs, ignoring case, from the ANONYMOUS
        // constant's name.
        return !User.getUser(context != null ? context : ActivityThread.currentApplication()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name());
    }

    public static boolean hasLocationPermissions() {
        // Needs no context because it asks the current application, and it checks only fine
        // location.
        return ActivityThread.currentApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasActiveNetworkConnection(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // When there is no active network the manager returns null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getLastSyncDate(Context context) {
        long time = prefs(context).getLong("last.sync.date", 0);
        // A stored 0, which is also the default when the key was never written, means never synced
        // and gives an empty string; otherwise the time is formatted as day.month.year
        // hours:minutes in the default time zone.
        return time == 0 ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time));
    }

    public static void setLastSyncDate(Context context, long time) {
        prefs(context).edit().putLong("last.sync.date", time).apply();
    }

    public static Object[] getSettingsSyncDateSpans(Context context) {
        // Creates new span objects on each call, because attaching the same span object to one
        // text again would move it rather than copy it.
        return new Object[]{new RelativeSizeSpan(0.8f),
                new ForegroundColorSpan(context.getResources().getColor(R.color.settings_button_disabled))};
    }

    public static String capitalizeText(String text) {
        // Null or empty text comes back unchanged; otherwise only the first character is
        // upper-cased with the default locale, so "zurich" becomes "Zurich".
        return TextUtils.isEmpty(text) ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static void setForceUpdateByLocale(Context context, Locale locale) {
        // Only the language code is kept, so Locale.GERMANY is stored as "de"; getCurrentLocaleStr
        // reads it back and defaults to "en".
        prefs(context).edit().putString("forced.locale", locale.getLanguage()).apply();
    }

    public static String getCurrentLocaleStr(Context context) {
        return prefs(context).getString("forced.locale", "en");
    }

    public static void setDownloadedCityTutorial(Context context, boolean downloaded) {
        prefs(context).edit().putBoolean("city.tutorial.downloaded", downloaded).apply();
    }

    public static void toggleDownloadAllPicturesFlag(Context context, boolean downloading) {
        // Stores the given value as it is, overwriting whatever was saved before.
        prefs(context).edit().putBoolean("download.all.pictures", downloading).apply();
    }

    public static void showLoginActivity(Context context) {
        // A null context does nothing, so late callbacks can call this safely.
        if (context != null)
            context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static Map<String, SkuDetails> createSkuDetailsMap(List<SkuDetails> skuDetailsList) {
        Map<String, SkuDetails> map = new HashMap<>();
        // Keyed by SKU; if two entries share a SKU, the later one wins, and a null list throws
        // when iterated.
        for (SkuDetails details : skuDetailsList)
            map.put(details.getSku(), details);
        return map;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // The signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits
            // so leading zero bytes are not lost; on any failure the exception is logged and null
            // is returned.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            doLogException(e);
            return null;
        }
    }
}
