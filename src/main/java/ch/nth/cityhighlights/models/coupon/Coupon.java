/*
 * Read-only model of a "coupons" row, built from a cursor. Static queries by uri return one
 * coupon, all coupons, favourites, a title search, or the count of unused coupons for the selected
 * city. Every list query goes through query, which wraps one optional selection argument. storeAll
 * writes a city's JSON array, and setFavorite updates one row through the content resolver.
 */
package ch.nth.cityhighlights.models.coupon;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import java.util.List;
import java.util.Locale;

import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class Coupon {
    private static final String TABLE = "coupons";
    /**
     * The columns for list projections include used and favorite, which serve the selection
     * filters but are not read into fields.
     */
    private static final String[] COLUMNS = {"id", "title", "latitude", "longitude", "validUntil", "used", "favorite", "picture"};
    private final int mCouponId;
    private final String mTitle;
    private final double mLatitude;
    private final double mLongitude;
    private final long mValidUntil;
    private final String mPicture;

    private Coupon(Cursor c) {
        mCouponId = (int) num(c, "id");
        mTitle = str(c, "title");
        mLatitude = num(c, "latitude");
        mLongitude = num(c, "longitude");
        // validUntil is narrowed to a long, and Coupons.getActiveCoupons compares it with
        // System.currentTimeMillis.
        mValidUntil = (long) num(c, "validUntil");
        mPicture = str(c, "picture");
    }

    public static Uri getContentUriByCityId(Context context, int cityId) {
        return uri(TABLE, "cityId", cityId);
    }

    public static Uri getCouponWithCouponIdUri(Context context, int couponId) {
        return uri(TABLE, "id", couponId);
    }

    public static String[] getQualifiedColumnsForCouponList(boolean qualified) {
        return columns(qualified, TABLE, COLUMNS);
    }

    private static List<Coupon> query(Context context, Uri uri, String[] projection, String selection, String arg, String order) {
        // A null arg gives no selection arguments. Otherwise the one value fills the single "?" in
        // selection.
        return rows(context, uri, projection, selection, arg == null ? null : new String[]{arg}, order, Coupon::new);
    }

    public static Coupon get(Context context, Uri uri, String[] projection) {
        return first(query(context, uri, projection, null, null, null));
    }

    public static List<Coupon> getAll(Context context, Uri uri, String[] projection) {
        return query(context, uri, projection, null, null, null);
    }

    public static List<Coupon> getAllFavorites(Context context, boolean favorite, Uri uri, String[] projection) {
        // The boolean becomes "1" or "0" to match the stored favourite flag.
        return query(context, uri, projection, "favorite=?", favorite ? "1" : "0", null);
    }

    public static List<Coupon> getAllByTitle(Context context, String title, Uri uri, String[] projection) {
        // The search text is lowercased with Locale.ROOT so the result does not depend on the
        // device language. For example, "Bar" becomes "bar" and matches rows whose search column
        // contains "bar" anywhere, because instr returns a position above 0. Results are sorted by
        // title.
        return query(context, uri, projection, "instr(search, ?) > 0", title.toLowerCase(Locale.ROOT), "title");
    }

    // unused coupons of the selected city
    public static int getUnusedCount(Context context) {
        Uri uri = getContentUriByCityId(context, PreferenceHelper.instance(context).getSelectedCityId());
        // Counts by loading only the id column of the unused rows and taking the size of the list.
        return query(context, uri, new String[]{"id"}, "used=?", "0", null).size();
    }

    public static int storeAll(Context context, int cityId, JSONArray coupons) {
        return storeJson(context, getContentUriByCityId(context, cityId), TABLE, coupons);
    }

    public static void setFavorite(Context context, int couponId, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("favorite", favorite);
        context.getContentResolver().update(getCouponWithCouponIdUri(context, couponId), v, null, null);
    }

    public int getCouponId() { return mCouponId; }
    public String getTitle() { return mTitle; }

    /**
     * A new LatLng is built on each call from the stored coordinates.
     */
    public LatLng getLocation() { return new LatLng(mLatitude, mLongitude); }

    public double getLatitude() { return mLatitude; }
    public double getLongitude() { return mLongitude; }
    public long getValidUntil() { return mValidUntil; }
    public String getPicture() { return mPicture; }
}
