/*
 * Base for the single-row detail screens. The arguments carry one "uri", and the view is the
 * shared row layout that subclasses fill in loadViewTitles.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.base.BaseFragment;

// A screen shown as one row (title and a detail line): the details and info-text screens.
abstract class RowFragment extends BaseFragment {

    /**
     * Back-stack removal is flagged only when backstackRemove is true; callers of the one-argument
     * factories get false.
     */
    static <T extends RowFragment> T withUri(T fragment, Uri uri, boolean backstackRemove) {
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        if (backstackRemove) {
            fragment.backstackRemove();
        }
        return fragment;
    }

    Uri getUri() {
        return getArguments().getParcelable("uri");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.row_item, container, false);
    }
}
