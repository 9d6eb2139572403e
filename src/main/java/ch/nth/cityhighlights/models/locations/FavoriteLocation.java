/*
 * Maps one saved favorite location between a provider table row, the backend's JSON and a map
 * position. Reads go through the provider's rows helper with the private Cursor constructor.
 * Writes go through storeJson, which turns toJson output or backend arrays into column values.
 * storeAll replaces the whole table, while store upserts a single row keyed by id.
 * sortFavoriteLocations buckets locations that share exact coordinates into FavoriteLocations
 * groups.
 */
package ch.nth.cityhighlights.models.locations;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.nth.cityhighlights.util.Utils;

public class FavoriteLocation {
    /**
     * Column list for getAllActive; the Cursor constructor reads only projected columns, so a
     * shorter projection leaves the rest null or zero.
     */
    public static final String[] PROJECTION_LIST = {"id", "cityId", "title", "address", "latitude", "longitude", "timeCreated"};
    private static final String TABLE = "favorite_locations";
    private String mId;
    private int mCityId;
    private String mTitle;
    private String mAddress;
    private double mLatitude;
    private double mLongitude;
    private Date mTimeCreated;

    public FavoriteLocation() {
    }

    private FavoriteLocation(Cursor c) {
        mId = str(c, "id");
        // num reads a double, so the cast truncates it; a column missing from the projection gives
        // 0.
        mCityId = (int) num(c, "cityId");
        mTitle = str(c, "title");
        mAddress = str(c, "address");
        mLatitude = num(c, "latitude");
        mLongitude = num(c, "longitude");
        // The column holds epoch milliseconds as text; a NULL cell or an unprojected column leaves
        // the date null.
        String time = str(c, "timeCreated");
        mTimeCreated = time == null ? null : new Date(Long.parseLong(time));
    }

    public static ArrayList<FavoriteLocation> getAllActive(Context context, String[] projection) {
        // With no selection and no order, this returns every row of the table in SQLite's order; a
        // query error is logged and leaves a shorter or empty list.
        return rows(context, uri(TABLE), projection, null, null, null, FavoriteLocation::new);
    }

    // one FavoriteLocations per place, in the order the places first appear
    public static List<FavoriteLocations> sortFavoriteLocations(List<FavoriteLocation> locations) {
        // LinkedHashMap keeps first-appearance order, and LatLng equality compares exact
        // coordinates, so places a hair apart form separate groups.
        Map<LatLng, FavoriteLocations> groups = new LinkedHashMap<>();
        for (FavoriteLocation l : locations) {
            groups.computeIfAbsent(l.getLocation(), k -> new FavoriteLocations()).getLocations().add(l);
        }
        return new ArrayList<>(groups.values());
    }

    public static int storeAll(Context context, JSONArray locations) {
        // The table uri is passed as the uri to clear, which deletes every stored location first,
        // so the array becomes the complete new set.
        return storeJson(context, uri(TABLE), TABLE, locations);
    }

    public static int store(Context context, FavoriteLocation location) {
        // A null uri to clear means nothing is deleted; the provider inserts with
        // CONFLICT_REPLACE, so a row with the same id is overwritten. The result is 0 or 1.
        return storeJson(context, null, TABLE, new JSONArray().put(location.toJson()));
    }

    public static void delete(Context context, String id) {
        // The three-segment uri filters on the id column, so only rows with this id are deleted.
        context.getContentResolver().delete(uri(TABLE, "id", id), null, null);
    }

    // the backend's Location object
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // Keys match the table's column names so that storeJson can map them back. Putting a
            // null id, title or address drops that key, and storeJson then stores NULL. A null
            // time goes as JSONObject.NULL.
            o.put("id", mId).put("cityId", mCityId).put("title", mTitle).put("address", mAddress)
                    .put("latitude", mLatitude).put("longitude", mLongitude)
                    .put("timeCreated", mTimeCreated == null ? JSONObject.NULL : mTimeCreated.getTime());
        } catch (Exception e) {
            // A failure is only logged; the caller gets the object with whatever keys were put
            // before it.
            Utils.doLogException(e);
        }
        return o;
    }

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public void setCityId(int cityId) { mCityId = cityId; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = address; }
    public double getLatitude() { return mLatitude; }
    /**
     * Takes a boxed Double, so passing null throws on unboxing.
     */
    public void setLatitude(Double latitude) { mLatitude = latitude; }
    public double getLongitude() { return mLongitude; }
    public void setLongitude(Double longitude) { mLongitude = longitude; }

    /**
     * Builds a new LatLng on each call; sortFavoriteLocations uses it as the grouping key.
     */
    public LatLng getLocation() { return new LatLng(mLatitude, mLongitude); }

    public Date getTimeCreated() { return mTimeCreated; }
    public void setTimeCreated(Date timeCreated) { mTimeCreated = timeCreated; }
}
