/*
 * Model of a "countries" row with an id and a name. getContentUri addresses the country of the
 * selected city, get reads one row from any uri, and store saves one JSON country through
 * storeJson with no scoping uri.
 */
package ch.nth.cityhighlights.models.country;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import ch.nth.cityhighlights.models.city.City;

public class Country {
    public static final String[] PROJECTION_COUNTRY_LIST = {"id", "name"};
    private static final String TABLE = "countries";
    private final int mCountryId;
    private final String mName;

    private Country(Cursor c) {
        mCountryId = (int) num(c, "id");
        mName = str(c, "name");
    }

    // the country of the selected city
    public static Uri getContentUri(Context context) {
        // Uses PROJECTION_ALL_DATA because countryId is not part of PROJECTION_CITY_LIST.
        City city = City.getCurrentCity(context, City.PROJECTION_ALL_DATA);
        // With no selected city, the uri is built for country id 0.
        return uri(TABLE, "id", city == null ? 0 : city.getCountryId());
    }

    public static Country get(Context context, Uri uri, String[] projection) {
        return first(rows(context, uri, projection, null, null, null, Country::new));
    }

    public static int store(Context context, JSONObject country) {
        // The country is wrapped in a one-element array and passed with a null uri, unlike the
        // stores that are scoped to a city.
        return storeJson(context, null, TABLE, new JSONArray().put(country));
    }

    public int getCountryId() { return mCountryId; }
    public String getName() { return mName; }
}
