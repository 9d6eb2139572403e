/*
 * Read-only model of a "cities" row, built from a cursor. Static helpers fetch one city by id,
 * fetch the currently selected city, fetch all cities ordered by name, or store a JSON array of
 * cities. Every query goes through the provider helpers, with the private cursor constructor
 * passed as the row mapper.
 */
package ch.nth.cityhighlights.models.city;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;

import java.util.List;

import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class City {
    /**
     * The constructor reads six columns but this list carries only four, so use
     * PROJECTION_ALL_DATA when countryId or nameEn are needed.
     */
    public static final String[] PROJECTION_CITY_LIST = {"id", "name", "latitude", "longitude"};
    public static final String[] PROJECTION_ALL_DATA = {"id", "countryId", "name", "nameEn", "latitude", "longitude"};
    private static final String TABLE = "cities";
    private final int mCityId;
    private final int mCountryId;
    private final String mName;
    private final String mNameEn;
    private final double mLatitude;
    private final double mLongitude;

    private City(Cursor c) {
        // Numeric columns come back from num and are narrowed with a cast, so ids lose any
        // fractional part.
        mCityId = (int) num(c, "id");
        mCountryId = (int) num(c, "countryId");
        mName = str(c, "name");
        mNameEn = str(c, "nameEn");
        mLatitude = num(c, "latitude");
        mLongitude = num(c, "longitude");
    }

    private static City get(Context context, int cityId, String[] projection) {
        return first(rows(context, uri(TABLE, "id", cityId), projection, null, null, null, City::new));
    }

    public static City getCurrentCity(Context context, String[] projection) {
        // The city id comes from the selection saved in PreferenceHelper, so the result follows
        // the user's current city choice.
        return get(context, PreferenceHelper.instance(context).getSelectedCityId(), projection);
    }

    public static List<City> getAll(Context context) {
        return rows(context, uri(TABLE), PROJECTION_ALL_DATA, null, null, "name", City::new);
    }

    public static int storeAll(Context context, JSONArray cities) {
        // Returns whatever count storeJson reports for the cities table.
        return storeJson(context, uri(TABLE), TABLE, cities);
    }

    public int getCityId() { return mCityId; }
    public int getCountryId() { return mCountryId; }
    public String getName() { return mName; }
    public String getNameEn() { return mNameEn; }
    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
}
