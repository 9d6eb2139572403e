package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.coupon.Coupon;

// Shows a copy of the list, which the favorites screen clears off the main thread on a reload.
// The remove control (click_remove) is left to the drag-sort list's controller.
public class CouponsListAdapter extends ArrayAdapter<Coupon> {
    private final Location mLocation;
    private final boolean mEditMode;

    public CouponsListAdapter(Activity activity, Location location, List<Coupon> coupons, boolean editMode) {
        super(activity, 0, new ArrayList<>(coupons));
        mLocation = location;
        mEditMode = editMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Coupon coupon = getItem(position);
        return HighlightListAdapter.row(getContext(), convertView, parent, coupon.getTitle(),
                HighlightListAdapter.distance(mLocation, coupon.getLatitude(), coupon.getLongitude()), mEditMode, position, null);
    }
}
