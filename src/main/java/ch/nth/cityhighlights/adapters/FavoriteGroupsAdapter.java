/*
 * Lists favorite groups through the shared row builder. Each row's title is the group name with
 * its highlight count, for example "Old town (3)", and its detail is the store price looked up by
 * the group's token in an optional map. In edit mode each row's delete control reports its
 * position to the registered OnDeleteClickListener.
 */
package ch.nth.cityhighlights.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;

// Rows: "name (highlight count)" and the price when the group's token has one.
public class FavoriteGroupsAdapter extends ArrayAdapter<HFavoritesGroup> {
    private final boolean mEditMode;
    private final Map<String, SkuDetails> mSkuDetailsMap;
    private OnDeleteClickListener mOnDeleteClickListener;
    private final View.OnClickListener mOnDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position set by HighlightListAdapter.row; a listener has to be
            // set before any delete control is tapped.
            mOnDeleteClickListener.onDeleteClick((Integer) v.getTag());
        }
    };

    public FavoriteGroupsAdapter(Activity activity, List<HFavoritesGroup> groups, boolean isPersonal, boolean editMode) {
        // The short form passes no price map, so every detail line is empty and hidden.
        this(activity, groups, isPersonal, null, true, editMode);
    }

    public FavoriteGroupsAdapter(Activity activity, List<HFavoritesGroup> groups, boolean isPersonal,
                                 Map<String, SkuDetails> skuDetailsMap, boolean userLoggedIn, boolean editMode) {
        super(activity, 0, groups);
        mSkuDetailsMap = skuDetailsMap;
        mEditMode = editMode;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnDeleteClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HFavoritesGroup group = getItem(position);
        // A null map, or a token with no entry in it, leaves the detail as "", which the row
        // builder hides.
        SkuDetails details = mSkuDetailsMap == null ? null : mSkuDetailsMap.get(group.getToken());
        return HighlightListAdapter.row(getContext(), convertView, parent,
                group.getName() + " (" + group.getHighlights().size() + ")",
                details == null ? "" : details.getPrice(), mEditMode, position, mOnDelete);
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(int position);
    }
}
