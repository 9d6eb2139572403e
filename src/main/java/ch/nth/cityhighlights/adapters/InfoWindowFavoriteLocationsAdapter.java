/*
 * Fills a map marker's info window with the titles of the favorite locations grouped under that
 * marker, one per line. The marker map is the caller's own, so markers it adds later are found as
 * well.
 */
package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;

public class InfoWindowFavoriteLocationsAdapter implements GoogleMap.InfoWindowAdapter {
    private final Activity mActivity;
    private final HashMap<Marker, FavoriteLocations> mMarkers;

    public InfoWindowFavoriteLocationsAdapter(Activity activity, HashMap<Marker, FavoriteLocations> markers) {
        mActivity = activity;
        mMarkers = markers;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's standard window frame and has the map ask getInfoContents
        // for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        List<String> titles = new ArrayList<>();
        // Every marker whose window opens must be a key in the map, or get returns null here.
        for (FavoriteLocation location : mMarkers.get(marker).getLocations()) {
            titles.add(location.getTitle());
        }
        return InfoWindowHighlightsAdapter.textView(mActivity, titles);
    }
}
