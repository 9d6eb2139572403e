// Stand-in for the Maps SDK CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng p, float zoom) { return new CameraUpdate(p, zoom); }
}
