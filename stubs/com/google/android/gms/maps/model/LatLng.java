// Stand-in for the Maps SDK LatLng: an immutable place.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    /**
     * Keeps values as given; the Maps SDK clamps latitude to ±90 and wraps longitude.
     */
    public LatLng(double lat, double lng) { latitude = lat; longitude = lng; }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }
}
