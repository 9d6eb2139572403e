/*
 * Model of a "highlights" row, either built from a cursor or built empty and filled with setters
 * when a coupon is wrapped for grouping. Static helpers build uris by city or by highlight id and
 * run queries through query, which adds one optional selection argument. These return a single
 * item, all items, the top ten by rate, favourites, a title search, or items for a list of ids.
 * storeAll saves a city's JSON array, and setFavorite updates one row.
 */
package ch.nth.cityhighlights.models.highlight.results;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ch.nth.cityhighlights.models.coupon.Coupon;

public class HItem {
    private static final String TABLE = "highlights";
    private static final String[] COLUMNS = {"id", "cityId", "title", "categoryRefId", "latitude", "longitude", "rate", "favorite", "picture"};
    /**
     * The highlight id is kept as a String, unlike the int ids of the other models, so uris and
     * lookups pass it as text.
     */
    private String mHighlightId;
    private int mCityId;
    private String mTitle;
    private int mCategoryRefId;
    private double mLatitude;
    private double mLongitude;
    private float mRate;
    private String mPicture;
    /**
     * Only setCoupon fills this field, so items read from the database return null from getCoupon.
     */
    private Coupon mCoupon;

    public HItem() {
    }

    private HItem(Cursor c) {
        mHighlightId = str(c, "id");
        mCityId = (int) num(c, "cityId");
        mTitle = str(c, "title");
        mCategoryRefId = (int) num(c, "categoryRefId");
        mLatitude = num(c, "latitude");
        mLongitude = num(c, "longitude");
        // rate is narrowed to a float and is the column getTopTen sorts on.
        mRate = (float) num(c, "rate");
        mPicture = str(c, "picture");
    }

    public static Uri getContentUriByCityId(Context context, int cityId) {
        return uri(TABLE, "cityId", cityId);
    }

    public static Uri getContentUriForHighlightId(Context context, String highlightId) {
        return uri(TABLE, "id", highlightId);
    }

    public static String[] getQualifiedColumnsForList(boolean qualified) {
        return columns(qualified, TABLE, COLUMNS);
    }

    private static List<HItem> query(Context context, Uri uri, String[] projection, String selection, String arg, String order) {
        return rows(context, uri, projection, selection, arg == null ? null : new String[]{arg}, order, HItem::new);
    }

    public static HItem get(Context context, Uri uri, String[] projection) {
        return first(query(context, uri, projection, null, null, null));
    }

    public static List<HItem> getAll(Context context, Uri uri, String[] projection) {
        return query(context, uri, projection, null, null, null);
    }

    // the highlights of these ids, in this order, skipping unknown ids
    public static List<HItem> getByIds(Context context, List<String> highlightIds) {
        List<HItem> list = new ArrayList<>();
        for (String id : highlightIds) {
            // Passes a null projection. The check below drops ids for which get returns null.
            HItem h = get(context, getContentUriForHighlightId(context, id), null);
            if (h != null) {
                list.add(h);
            }
        }
        return list;
    }

    public static List<HItem> getTopTen(Context context, Uri uri, String[] projection) {
        // The limit is carried inside the sort order string, giving at most ten rows with the
        // highest rate first.
        return query(context, uri, projection, null, null, "rate DESC LIMIT 10");
    }

    public static List<HItem> getAllFavorites(Context context, boolean favorite, Uri uri, String[] projection) {
        // The boolean becomes "1" or "0" to match the stored favourite flag.
        return query(context, uri, projection, "favorite=?", favorite ? "1" : "0", null);
    }

    public static List<HItem> getAllByTitle(Context context, String title, Uri uri, String[] projection) {
        // The search text is lowercased with Locale.ROOT and found with instr anywhere in the
        // search column, with results sorted by title. For example, "Dom" matches when "dom"
        // occurs in search.
        return query(context, uri, projection, "instr(search, ?) > 0", title.toLowerCase(Locale.ROOT), "title");
    }

    public static int storeAll(Context context, int cityId, JSONArray highlights) {
        return storeJson(context, getContentUriByCityId(context, cityId), TABLE, highlights);
    }

    public static void setFavorite(Context context, String highlightId, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("favorite", favorite);
        // Updates only the favourite column of the row addressed by the highlight's id uri.
        context.getContentResolver().update(getContentUriForHighlightId(context, highlightId), v, null, null);
    }

    public String getHighlightId() { return mHighlightId; }
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }
    public int getCategoryRefId() { return mCategoryRefId; }

    /**
     * A new LatLng is built on each call, and HighlightGroupHolder uses its value equality to
     * group items that share a place.
     */
    public LatLng getLocation() { return new LatLng(mLatitude, mLongitude); }

    public double getLatitude() { return mLatitude; }
    public void setLatitude(double latitude) { mLatitude = latitude; }
    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; }
    public float getRate() { return mRate; }
    public String getPicture() { return mPicture; }
    public Coupon getCoupon() { return mCoupon; }
    public void setCoupon(Coupon coupon) { mCoupon = coupon; }
}
