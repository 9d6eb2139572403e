// Stand-in for the Maps SDK Marker: its options and whether its info window is shown.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    final MarkerOptions mOptions;
    private final Consumer<Marker> mMap; // told this marker when its window opens, null when it closes
    private boolean mShown;

    public Marker(MarkerOptions o, Consumer<Marker> map) { mOptions = o; mMap = map; }

    public LatLng getPosition() { return mOptions.getPosition(); }
    public String getTitle() { return mOptions.getTitle(); }
    public boolean isInfoWindowShown() { return mShown; }

    public void showInfoWindow() {
        mShown = true;
        mMap.accept(this);
    }

    public void hideInfoWindow() {
        if (mShown) {
            mShown = false;
            mMap.accept(null);
        }
    }
}
