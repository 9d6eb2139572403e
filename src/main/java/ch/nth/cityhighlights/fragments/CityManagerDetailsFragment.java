/*
 * Details screen for one city manager, looked up from the "uri" argument, that lists the titles of
 * that manager's highlights. The action bar shows the "Menu.CityManagers" text, while the
 * in-layout heading shows the manager's name.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.highlight.results.HItem;

public class CityManagerDetailsFragment extends PlainTitleFragment {
    private CityManager mCityManager;

    public CityManagerDetailsFragment() {
        super("Menu.CityManagers");
    }

    public static CityManagerDetailsFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        CityManagerDetailsFragment fragment = root(new CityManagerDetailsFragment());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before loadViewTitles, so mHeading is set in time to replace the title in
        // the heading view.
        mCityManager = CityManager.get(getActivity(), (Uri) getArguments().getParcelable("uri"), null);
        mHeading = mCityManager.getName();
    }

    @Override
    List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Tapping a row does nothing, because the default no-op click handler is kept.
        for (HItem item : mCityManager.getHighlights(getActivity()))
            rows.add(item.getTitle());
        return rows;
    }
}
