/*
 * Lists highlight titles for the selected city and opens a highlight's details on tap. Loaded
 * items stay in the fragment, so returning to it reuses them unless a forced reload was requested.
 */
package ch.nth.cityhighlights.fragments;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class FindMyHighlightsFragment extends PlainTitleFragment {
    /**
     * Kept only in the field, not in the arguments, so a fragment rebuilt by the system starts
     * with false; its item list is then null and loads anyway.
     */
    private boolean mShouldForceLoad;
    private List<HItem> mItems;

    public FindMyHighlightsFragment() {
        super("Menu.FindHighlights");
    }

    public static FindMyHighlightsFragment newInstance(boolean shouldForceLoad) {
        FindMyHighlightsFragment fragment = root(new FindMyHighlightsFragment());
        fragment.mShouldForceLoad = shouldForceLoad;
        return fragment;
    }

    @Override
    List<String> rows() {
        // Loads on first use, or once after a forced request; the flag is then cleared so later
        // view rebuilds reuse mItems.
        if (mItems == null || mShouldForceLoad)
            mItems = HItem.getAll(getActivity(), HItem.getContentUriByCityId(getActivity(),
                    PreferenceHelper.instance(getActivity()).getSelectedCityId()), null);
        mShouldForceLoad = false;
        List<String> rows = new ArrayList<String>();
        for (HItem item : mItems)
            rows.add(item.getTitle());
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mItems, which built the rows in the same order.
        replaceFragment(HighlightDetailsFragment.newInstance(
                HItem.getContentUriForHighlightId(getActivity(), mItems.get(position).getHighlightId())), false);
    }
}
