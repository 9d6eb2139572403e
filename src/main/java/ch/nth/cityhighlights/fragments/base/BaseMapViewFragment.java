/*
 * Base for map screens. It wires a MapView into the fragment lifecycle and hands the GoogleMap to
 * subclasses through onMapPrepared once the map is ready. It also offers helpers for a map type
 * flag in preferences, round numbered marker icons coloured by category, a chooser dialog for
 * several points at one place, and an initial camera position. initMapView must run before
 * onResume, because onResume, onPause and onDestroyView forward to mMapView. mMap stays null until
 * the async callback fires.
 */
package ch.nth.cityhighlights.fragments.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import ch.nth.cityhighlights.fragments.CouponDetailsFragment;
import ch.nth.cityhighlights.fragments.HighlightDetailsFragment;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;

public abstract class BaseMapViewFragment extends BaseGPSListenerFragment {
    /**
     * Marker fill colours, picked by category id modulo the array length.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00897B};
    protected GoogleMap mMap;
    protected MapView mMapView;

    public abstract void onMapPrepared();

    protected void initMapView(MapView mapView, Bundle savedInstanceState) {
        mMapView = mapView;
        mapView.onCreate(savedInstanceState);
        // The map arrives later on a callback, so mMap is set there, and subclasses must wait for
        // onMapPrepared before touching it.
        mapView.getMapAsync(map -> {
            mMap = map;
            onMapPrepared();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the host's lifecycle forwarded, so each of these overrides passes the
        // matching call on to mMapView.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    // keeps the overlay over the map transparent and as high as the screen
    protected void setTransparentFrameHeight(FrameLayout frame) {
        frame.setBackgroundColor(Color.TRANSPARENT);
        // Changes the existing layout params in place, so the frame must already have params, as
        // it does when it comes from an inflated layout.
        frame.getLayoutParams().height = getResources().getDisplayMetrics().heightPixels;
    }

    private android.content.SharedPreferences prefs() {
        // The map type flag lives in a private preferences file named "map", apart from other
        // settings.
        return getActivity().getSharedPreferences("map", Context.MODE_PRIVATE);
    }

    protected boolean getMapTypeFromPref() {
        // Returns true when "satellite" is stored as false or was never saved. After
        // saveMapTypeInPref(true), this returns false.
        return !prefs().getBoolean("satellite", false);
    }

    protected void saveMapTypeInPref(boolean satellite) {
        prefs().edit().putBoolean("satellite", satellite).apply();
    }

    protected BitmapDescriptor generateBitmapDescriptor(int categoryRefId, int count) {
        // Icon side in pixels scales with screen density: at density 2.0 the size is 64 px, the
        // circle radius is 32, the text size is 32 and the text baseline is at 43.52 px.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Math.abs lets negative ids pick a colour too. For example, id 8 gives 8 % 6 = 2, so the
        // third colour is used, and id -8 picks the same one.
        paint.setColor(COLORS[Math.abs(categoryRefId) % COLORS.length]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The count is drawn centred horizontally, with the baseline a little below the middle so
        // the digits sit roughly centred vertically.
        canvas.drawText(String.valueOf(count), size / 2f, size * 0.68f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    protected void displayPoiListDialog(HItems items, boolean isHighlight, Location location, String title, final boolean isCoupon) {
        final List<HItem> data = items.getData();
        // names and data share indices, so the index the dialog reports on click maps straight
        // back to its HItem.
        String[] names = new String[data.size()];
        for (int i = 0; i < names.length; i++) {
            HItem item = data.get(i);
            // Coupon rows take their title from the attached Coupon, as set by
            // HighlightGroupHolder.sortCouponHighlights, so getCoupon must not be null when
            // isCoupon is true.
            names[i] = isCoupon ? item.getCoupon().getTitle() : item.getTitle();
            if (location != null) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), item.getLatitude(), item.getLongitude(), distance);
                // The distance comes in metres and is shown in kilometres with one decimal. For
                // example, 1234 m gives " (1.2 km)". Locale.US keeps a dot as the decimal
                // separator.
                names[i] += String.format(Locale.US, " (%.1f km)", distance[0] / 1000);
            }
        }
        new AlertDialog.Builder(getActivity()).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HItem item = data.get(which);
                // Opens the coupon details for a coupon row, or otherwise the highlight details,
                // both addressed by content uri.
                replaceFragment(isCoupon
                        ? CouponDetailsFragment.newInstance(Coupon.getCouponWithCouponIdUri(getActivity(), item.getCoupon().getCouponId()))
                        : HighlightDetailsFragment.newInstance(HItem.getContentUriForHighlightId(getActivity(), item.getHighlightId())), false);
            }
        }).show();
    }

    protected void zoomMapToLastSavedLocation(GoogleMap map) {
        // Without an attached activity there is no context for the location or city lookup, so the
        // camera is left unchanged.
        if (getActivity() == null)
            return;
        Location last = getLastKnownLocation();
        LatLng target;
        if (last != null) {
            target = new LatLng(last.getLatitude(), last.getLongitude());
        } else {
            // When there is no known location, the selected city's centre is used. If there is no
            // city either, the method returns without moving the camera.
            City city = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
            if (city == null)
                return;
            target = new LatLng(city.getLatitude(), city.getLongitude());
        }
        // Jumps straight to the target at zoom level 13, without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 13));
    }
}
