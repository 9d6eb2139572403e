// Stand-in for the Maps SDK MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private String mTitle;

    /**
     * Accepts null here; the Maps SDK throws IllegalArgumentException for a null position.
     */
    public MarkerOptions position(LatLng p) { mPosition = p; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { mIcon = i; return this; }
    public MarkerOptions title(String t) { mTitle = t; return this; }
    public LatLng getPosition() { return mPosition; }
    public String getTitle() { return mTitle; }
}
