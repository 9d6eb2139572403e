/*
 * Gives a marker's info window a body listing the titles of the marker's items, one per line. Its
 * textView helper builds that body and is used by the favorite locations window too.
 */
package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;

// The window lists the titles of the marker's highlights or coupons (coupon items carry the coupon's title).
public class InfoWindowHighlightsAdapter implements GoogleMap.InfoWindowAdapter {
    private final Activity mActivity;
    private final HashMap<Marker, HItems> mMarkers;

    public InfoWindowHighlightsAdapter(Activity activity, HashMap<Marker, HItems> markers, boolean isHighlight) {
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
        for (HItem item : mMarkers.get(marker).getData()) {
            titles.add(item.getTitle());
        }
        return textView(mActivity, titles);
    }

    static View textView(Context context, List<String> lines) {
        TextView view = new TextView(context);
        // TextUtils.join puts "\n" only between titles, so two titles give two lines and an empty
        // list gives an empty view.
        view.setText(TextUtils.join("\n", lines));
        return view;
    }
}
