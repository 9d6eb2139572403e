/*
 * Model of a city's manager row in "city_managers", holding an id, a name and a list of highlight
 * ids split from the highlightIds column by strings. Rows are looked up by city id or by manager
 * id. store writes a one-element or empty JSON array for a city through storeJson. getHighlights
 * turns the stored ids into HItem objects through HItem.getByIds.
 */
package ch.nth.cityhighlights.models.citymanagers;

import static ch.nth.cityhighlights.provider.CityHighlightsProvider.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class CityManager {
    /**
     * highlightIds must be in any projection passed to get, because the constructor always parses
     * it.
     */
    public static final String[] PROJECTION_ALL_DATA = {"id", "name", "highlightIds"};
    private static final String TABLE = "city_managers";
    private final int mId;
    private final String mName;
    private final List<String> mHighlightIds;

    private CityManager(Cursor c) {
        mId = (int) num(c, "id");
        mName = str(c, "name");
        mHighlightIds = strings(str(c, "highlightIds"));
    }

    private static Uri getContentUriByCityId(int cityId) {
        return uri(TABLE, "cityId", cityId);
    }

    public static Uri getContentUriByCityManagerId(Context context, int id) {
        return uri(TABLE, "id", id);
    }

    public static CityManager get(Context context, Uri uri, String[] projection) {
        return first(rows(context, uri, projection, null, null, null, CityManager::new));
    }

    // the selected city's manager, null when it has none
    public static CityManager getCurrentCityManager(Context context, String[] projection) {
        // Looks the manager up by city id, using the city currently selected in PreferenceHelper.
        return get(context, getContentUriByCityId(PreferenceHelper.instance(context).getSelectedCityId()), projection);
    }

    // replaces the city's manager; cityManager may be null (none)
    public static int store(Context context, int cityId, JSONObject cityManager) {
        // storeJson takes an array, so the single object is wrapped in one. A null manager gives
        // an empty array for that city's uri.
        JSONArray a = new JSONArray();
        if (cityManager != null) {
            a.put(cityManager);
        }
        return storeJson(context, getContentUriByCityId(cityId), TABLE, a);
    }

    public int getId() { return mId; }
    public String getName() { return mName; }

    public List<HItem> getHighlights(Context context) {
        // Runs one highlight query per stored id, keeps the stored order and drops ids that have
        // no highlight row.
        return HItem.getByIds(context, mHighlightIds);
    }
}
