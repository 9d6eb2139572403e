/*
 * Reads and writes int preferences in a named private preference file, with shortcuts for the
 * selected city id in the app's shared file.
 */
package ch.nth.cityhighlights.util.sharedpreferencfes;

import android.content.Context;

public class PreferenceHelper {
    public static final String FILE = "city_higlihts_shared_preference";
    public static final String SELECTED_CITY_ID = "selected.city.id";
    private final Context mContext;

    private PreferenceHelper(Context context) {
        // Holds the application context, so a helper kept around does not keep an Activity alive.
        mContext = context.getApplicationContext();
    }

    public static PreferenceHelper instance(Context context) {
        // Returns a new helper on every call, and no state is kept between instances.
        return new PreferenceHelper(context);
    }

    public int getIntPreference(String prefFile, String key) {
        // A missing key reads as 0, so getSelectedCityId returns 0 until a city has been chosen.
        return mContext.getSharedPreferences(prefFile, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public void setIntPreference(String prefFile, String key, int value) {
        mContext.getSharedPreferences(prefFile, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public int getSelectedCityId() {
        return getIntPreference(FILE, SELECTED_CITY_ID);
    }
}
