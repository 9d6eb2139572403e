package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

// Taps on the map stand-in, whose markers and listeners are package-private.
public class MapTestAccess {
    public static List<Marker> markers(MapView v) { return v.mMap.mMarkers; }
    public static View window(MapView v) { return v.mMap.mInfoWindow; }
    public static int type(MapView v) { return v.mMap.mMapType; }

    /**
     * A listener returning false opens the marker's window, the SDK's default.
     */
    public static void tapMarker(MapView v, int i) {
        if (!v.mMap.mMarkerClickListener.onMarkerClick(markers(v).get(i)))
            markers(v).get(i).showInfoWindow();
    }

    public static void tapWindow(MapView v, int i) { v.mMap.mInfoWindowClickListener.onInfoWindowClick(markers(v).get(i)); }
}
