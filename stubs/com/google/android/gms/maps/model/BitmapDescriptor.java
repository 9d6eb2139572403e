// Stand-in for the Maps SDK BitmapDescriptor: a bitmap or a resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResId;
    BitmapDescriptor(Bitmap b, int resId) { mBitmap = b; mResId = resId; }
}
