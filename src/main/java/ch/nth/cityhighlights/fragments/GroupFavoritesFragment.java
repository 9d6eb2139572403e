/*
 * Shows one favorites group, looked up from the "uri" argument, as a list of its highlights titled
 * with the group name. When asked to, onCreate also raises a purchase dialog whose confirm button
 * starts the premium billing flow.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dd.plist.NSDictionary;

import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.util.PlistParser;

// Lists the group's highlights; with openDialog, first offers the purchase at the given price.
public class GroupFavoritesFragment extends BaseFragment {
    private HFavoritesGroup mGroup;

    public static GroupFavoritesFragment newInstance(Uri groupUri, boolean openDialog, String price) {
        GroupFavoritesFragment fragment = new GroupFavoritesFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", groupUri);
        args.putBoolean("open.dialog", openDialog);
        args.putString("price", price);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mGroup = HFavoritesGroup.get(getActivity(), (Uri) args.getParcelable("uri"), null);
        // The dialog is raised only on a fresh creation; after a rotation or restore
        // savedInstanceState is non-null, so it is not shown again.
        if (savedInstanceState == null && args.getBoolean("open.dialog")) {
            NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
            new AlertDialog.Builder(getActivity())
                    .setTitle(mGroup.getName())
                    .setMessage(String.format(PlistParser.getStringProperty(localizations, "Favorites.Buy.Message"), args.getString("price")))
                    .setPositiveButton(PlistParser.getStringProperty(localizations, "Favorites.Buy.Button"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getActivity is read when the button is pressed, not when the dialog
                            // is built.
                            BillingManager.startBuyPremiumFlow(getActivity());
                        }
                    })
                    .setNegativeButton(PlistParser.getStringProperty(localizations, "General.Cancel"), null)
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The adapter is built from the group loaded in onCreate, which runs before onCreateView.
        listView.setAdapter(new HighlightListAdapter(getActivity(), null, mGroup.getHighlightList(getActivity()), false, false));
        return listView;
    }

    @Override
    public void loadViewTitles() {
        createCustomActionBar(mGroup.getName(), false);
    }
}
