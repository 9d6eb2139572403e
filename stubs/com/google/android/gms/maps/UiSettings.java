// Stand-in for the Maps SDK UiSettings: keeps the flags.
package com.google.android.gms.maps;

public class UiSettings {
    boolean mZoomControls = true, mMyLocationButton = true;
    public void setZoomControlsEnabled(boolean on) { mZoomControls = on; }
    public void setMyLocationButtonEnabled(boolean on) { mMyLocationButton = on; }
}
