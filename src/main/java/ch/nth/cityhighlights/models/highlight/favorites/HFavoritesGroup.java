/*
 * Model of a "favorites_groups" row: a named list of highlight ids for one city, with a type that
 * is either PERSONAL or another value, which getAllCityManagers selects. Groups are read from
 * cursors through the provider helpers, or built empty and filled with setters. storeAll saves a
 * city's JSON array, store saves one group, delete removes one group by id, and getHighlightList
 * resolves the stored ids into HItem objects.
 */
package ch.nth.cityhighlights.models.highlight.favorites;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.highlight.results.HItem;

public class HFavoritesGroup {
    public static final String TYPE_PERSONAL = "PERSONAL";
    private static final String TABLE = "favorites_groups";
    private int mId;
    private int mCityId;
    private String mName;
    private String mType;
    private String mToken;
    /**
     * Starts as an empty list, so a group built with the no-argument constructor returns an empty
     * list, not null. The cursor constructor replaces it with the parsed ids.
     */
    private List<String> mHighlights = new ArrayList<>();

    public HFavoritesGroup() {
    }

    private HFavoritesGroup(Cursor c) {
        mId = (int) num(c, "id");
        mCityId = (int) num(c, "cityId");
        mName = str(c, "name");
        mType = str(c, "type");
        mToken = str(c, "token");
        mHighlights = strings(str(c, "highlightIds"));
    }

    public static Uri getContentUriByCityId(Context context, int cityId) {
        return uri(TABLE, "cityId", cityId);
    }

    public static Uri getDetailsContentUri(Context context, int id) {
        return uri(TABLE, "id", id);
    }

    public static String[] getQualifiedColumnsForList() {
        // Always asks for table-qualified names, and the list includes highlightIds, which the
        // cursor constructor parses.
        return columns(true, TABLE, "id", "cityId", "name", "type", "token", "highlightIds");
    }

    public static HFavoritesGroup get(Context context, Uri uri, String[] projection) {
        return first(rows(context, uri, projection, null, null, null, HFavoritesGroup::new));
    }

    public static List<HFavoritesGroup> getAllPersonal(Context context, Uri uri, String[] projection) {
        // Personal groups have a type equal to PERSONAL. In SQL, a row whose type is NULL matches
        // neither this filter nor the "<>" filter below.
        return rows(context, uri, projection, "type=?", new String[]{TYPE_PERSONAL}, null, HFavoritesGroup::new);
    }

    public static List<HFavoritesGroup> getAllCityManagers(Context context, Uri uri, String[] projection) {
        return rows(context, uri, projection, "type<>?", new String[]{TYPE_PERSONAL}, null, HFavoritesGroup::new);
    }

    public static int storeAll(Context context, int cityId, JSONArray groups) {
        return storeJson(context, getContentUriByCityId(context, cityId), TABLE, groups);
    }

    public static int store(Context context, JSONObject group) {
        // Saves one group as a one-element array with a null uri, so it is not tied to a city uri
        // as storeAll is.
        return storeJson(context, null, TABLE, new JSONArray().put(group));
    }

    public static void delete(Context context, int id) {
        // Deletes the row at the group's id uri, and the returned row count is not used.
        context.getContentResolver().delete(getDetailsContentUri(context, id), null, null);
    }

    public List<HItem> getHighlightList(Context context) {
        // Runs one query per stored id, keeps the stored order and skips ids that have no
        // highlight row.
        return HItem.getByIds(context, mHighlights);
    }

    public int getId() { return mId; }
    public int getCityId() { return mCityId; }
    public void setCityId(int cityId) { mCityId = cityId; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getType() { return mType; }
    public void setType(String type) { mType = type; }
    public String getToken() { return mToken; }
    public List<String> getHighlights() { return mHighlights; }
}
