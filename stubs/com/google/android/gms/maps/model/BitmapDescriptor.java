// Stand-in for the Maps SDK BitmapDescriptor: a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;
    BitmapDescriptor(Bitmap b) { mBitmap = b; }
}
