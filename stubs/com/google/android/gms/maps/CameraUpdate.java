// Stand-in for the Maps SDK CameraUpdate: a target and a zoom (NaN keeps the zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng mTarget;
    final float mZoom;
    CameraUpdate(LatLng target, float zoom) { mTarget = target; mZoom = zoom; }
}
