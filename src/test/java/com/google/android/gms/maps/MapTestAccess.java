package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

// Taps on the map stand-in, which keeps its markers and listeners package-private.
public class MapTestAccess {
    public static GoogleMap googleMap(MapView view) { return view.mMap; }
    public static List<Marker> markers(MapView view) { return view.mMap.mMarkers; }
    public static View window(MapView view) { return view.mMap.mInfoWindow; }

    // a marker tap; unhandled, the map opens the marker's window itself
    public static void tapMarker(MapView view, Marker m) {
        if (!view.mMap.mMarkerClickListener.onMarkerClick(m))
            m.showInfoWindow();
    }

    public static void tapWindow(MapView view, Marker m) { view.mMap.mInfoWindowClickListener.onInfoWindowClick(m); }
}
