// Stand-in for the Maps SDK GoogleMap: keeps markers, type, listeners, info window, camera; draws nothing.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.*;
import java.util.*;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;
    final List<Marker> mMarkers = new ArrayList<>();
    final UiSettings mUiSettings = new UiSettings();
    OnMarkerClickListener mMarkerClickListener;
    OnInfoWindowClickListener mInfoWindowClickListener;
    InfoWindowAdapter mInfoWindowAdapter;
    Marker mShownMarker;
    View mInfoWindow;
    int mMapType = MAP_TYPE_NORMAL;
    boolean mMyLocationEnabled;
    LatLng mTarget;
    float mZoom = 2;

    GoogleMap() {}

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, this::onInfoWindow);
        mMarkers.add(m);
        return m;
    }

    // Marker m opened its window (null: the shown one closed); one window at a time.
    private void onInfoWindow(Marker m) {
        if (m != null && mShownMarker != null && mShownMarker != m)
            mShownMarker.hideInfoWindow();
        mShownMarker = m;
        mInfoWindow = m == null || mInfoWindowAdapter == null ? null : mInfoWindowAdapter.getInfoWindow(m);
        if (m != null && mInfoWindow == null && mInfoWindowAdapter != null)
            mInfoWindow = mInfoWindowAdapter.getInfoContents(m);
    }

    public void clear() {
        if (mShownMarker != null)
            mShownMarker.hideInfoWindow();
        mMarkers.clear();
    }

    public void setMapType(int type) { mMapType = type; }
    public int getMapType() { return mMapType; }
    /**
     * Only stores the flag; the real map throws SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean on) { mMyLocationEnabled = on; }
    public UiSettings getUiSettings() { return mUiSettings; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { mMarkerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { mInfoWindowClickListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { mInfoWindowAdapter = a; }

    public void moveCamera(CameraUpdate u) {
        mTarget = u.mTarget;
        if (!Float.isNaN(u.mZoom))
            mZoom = u.mZoom;
    }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker m); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker m); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker m);
        View getInfoContents(Marker m);
    }
}
