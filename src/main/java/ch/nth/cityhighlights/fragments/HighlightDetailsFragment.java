package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.PlistParser;

public class HighlightDetailsFragment extends BaseFragment {

    public static HighlightDetailsFragment newInstance(Uri uri) {
        return newInstance(uri, false);
    }

    public static HighlightDetailsFragment newInstance(Uri uri, boolean backstackRemove) {
        HighlightDetailsFragment fragment = new HighlightDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        if (backstackRemove) {
            fragment.backstackRemove();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.row_item, container, false);
    }

    @Override
    public void loadViewTitles() {
        HItem highlight = HItem.get(getActivity(), (Uri) getArguments().getParcelable("uri"), null);
        String rate = PlistParser.getStringProperty(LocalizationLoader.getInstance(getActivity()).getLocalizations(), "Highlight.Rate");
        createCustomActionBar(highlight.getTitle(), false);
        HighlightListAdapter.row(getActivity(), getView(), null, highlight.getTitle(), rate + ": " + highlight.getRate(), false, 0, null);
    }
}
