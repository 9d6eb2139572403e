/*
 * Shows one highlight, read from the "uri" argument, as a single row. The row holds its title and
 * a line made of the localized "Highlight.Rate" label, a colon and the highlight's rate; the title
 * is repeated in the action bar.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;

import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.PlistParser;

public class HighlightDetailsFragment extends RowFragment {

    public static HighlightDetailsFragment newInstance(Uri uri) {
        return newInstance(uri, false);
    }

    public static HighlightDetailsFragment newInstance(Uri uri, boolean backstackRemove) {
        return withUri(new HighlightDetailsFragment(), uri, backstackRemove);
    }

    @Override
    public void loadViewTitles() {
        // Called from onActivityCreated, after the row layout exists in getView.
        HItem highlight = HItem.get(getActivity(), getUri(), null);
        String rate = PlistParser.getStringProperty(LocalizationLoader.getInstance(getActivity()).getLocalizations(), "Highlight.Rate");
        createCustomActionBar(highlight.getTitle(), false);
        HighlightListAdapter.row(getActivity(), getView(), null, highlight.getTitle(), rate + ": " + highlight.getRate(), false, 0, null);
    }
}
