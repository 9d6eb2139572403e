/*
 * Lists favorite locations through the shared row builder, each with its title and its distance
 * from the current fix. The adapter shows its own copy of the list, but remove also takes the
 * entry out of the caller's list, so taps that read the caller's list by position still line up.
 * setLocation swaps the fix and redraws the distances.
 */
package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.locations.FavoriteLocation;

// Shows a copy of the list, which the favorites screen clears off the main thread on a reload;
// a removed row also leaves the given list, which taps read by position.
public class FavoriteLocationAdapter extends ArrayAdapter<FavoriteLocation> {
    /**
     * The caller's list, which remove keeps in step with the adapter's copy.
     */
    private final List<FavoriteLocation> mLocations;
    private final boolean mEditMode;
    private Location mLocation;
    private View.OnClickListener mOnDeleteClickListener;

    public FavoriteLocationAdapter(Activity activity, Location location, List<FavoriteLocation> locations, boolean editMode) {
        super(activity, 0, new ArrayList<>(locations));
        mLocations = locations;
        mLocation = location;
        mEditMode = editMode;
    }

    @Override
    public void remove(FavoriteLocation location) {
        super.remove(location);
        // List.remove drops the first equal entry, so with duplicates each list loses one copy.
        mLocations.remove(location);
    }

    public void setLocation(Location location) {
        mLocation = location;
        // The redraw computes every distance again from the new fix; a null fix shows no
        // distances.
        notifyDataSetChanged();
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoriteLocation location = getItem(position);
        return HighlightListAdapter.row(getContext(), convertView, parent, location.getTitle(),
                HighlightListAdapter.distance(mLocation, location.getLatitude(), location.getLongitude()), mEditMode, position, mOnDeleteClickListener);
    }
}
