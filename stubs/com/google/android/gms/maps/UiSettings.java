// Stand-in for the Maps SDK UiSettings: keeps the flags.
package com.google.android.gms.maps;

public class UiSettings {
    boolean mZoomControls = true;
    public void setZoomControlsEnabled(boolean on) { mZoomControls = on; }
}
