/*
 * Opens the app's own store listing, found by its package name.
 */
package ch.nth.cityhighlights.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.nth.cityhighlights.util.Utils;

public class AppRater {
    public static void startRatingIntent(Context context) {
        String id = context.getPackageName();
        try {
            // Tries the market scheme first; if no app can handle it, the error is logged and the
            // same listing opens as a web page instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            Utils.doLogException(e);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
