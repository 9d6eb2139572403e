package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.models.highlight.results.HItem;

// Shows a copy of the list, which the favorites screen clears off the main thread on a reload.
public class HighlightListAdapter extends ArrayAdapter<HItem> {
    private final boolean mEditMode;
    private Location mLocation;
    private View.OnClickListener mOnDeleteClickListener;

    public HighlightListAdapter(Activity activity, Location location, List<HItem> highlights, boolean editMode, boolean unused) {
        super(activity, 0, new ArrayList<>(highlights));
        mLocation = location;
        mEditMode = editMode;
    }

    public void setLocation(Location location) {
        mLocation = location;
        notifyDataSetChanged();
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HItem item = getItem(position);
        return row(getContext(), convertView, parent, item.getTitle(),
                distance(mLocation, item.getLatitude(), item.getLongitude()), mEditMode, position, mOnDeleteClickListener);
    }

    // "" without a fix
    static String distance(Location from, double latitude, double longitude) {
        if (from == null) {
            return "";
        }
        float[] meters = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, meters);
        return meters[0] < 1000 ? Math.round(meters[0]) + " m" : String.format(Locale.US, "%.1f km", meters[0] / 1000);
    }

    // The shared row: title, detail line (hidden when empty), and the delete control shown in edit
    // mode only, tagged with the row position. Without a listener the control stays unclickable,
    // so the drag-sort list can take taps on it (coupons).
    public static View row(Context context, View view, ViewGroup parent, String title, String detail, boolean editMode,
                    int position, View.OnClickListener onDelete) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_item, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        TextView detailView = (TextView) view.findViewById(android.R.id.text2);
        detailView.setText(detail);
        detailView.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
        View delete = view.findViewById(R.id.click_remove);
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setTag(position);
        if (onDelete != null) {
            delete.setOnClickListener(onDelete);
        }
        return view;
    }
}
