// Stand-in for the Maps SDK MapView: a grey frame handing out its one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.*;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    final GoogleMap mMap = new GoogleMap();

    public MapView(Context c) { this(c, null); }

    public MapView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setBackgroundColor(0xFFCCCCCC);
    }

    public void getMapAsync(OnMapReadyCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onMapReady(mMap));
    }

    // Lifecycle: nothing to load, draw or save.
    public void onCreate(Bundle b) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle b) {}
}
