/*
 * Shows a localized informational text for a screen chosen by an enum argument, as one row whose
 * title also goes to the action bar.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;

import com.dd.plist.NSDictionary;

import java.util.Locale;

import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

// Title "Menu.<Screen>", text "InfoText.<Screen>" (FAVORITES: Menu.Favorites, InfoText.Favorites).
public class InfoTextFragment extends RowFragment {

    public static InfoTextFragment newInstance(Constants.InfoTextTranslationScreens screen) {
        InfoTextFragment fragment = new InfoTextFragment();
        Bundle args = new Bundle();
        args.putSerializable("screen", screen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        // The name is lowercased with Locale.US so the key does not depend on the device language;
        // a Turkish locale, for example, would lowercase "I" differently. capitalizeText then
        // produces the casing used in the keys.
        String screen = Utils.capitalizeText(((Constants.InfoTextTranslationScreens) getArguments().getSerializable("screen")).name().toLowerCase(Locale.US));
        // The same screen part builds both keys, so each enum value needs both a "Menu." entry and
        // an "InfoText." entry.
        String title = PlistParser.getStringProperty(localizations, "Menu." + screen);
        createCustomActionBar(title, false);
        HighlightListAdapter.row(getActivity(), getView(), null, title,
                PlistParser.getStringProperty(localizations, "InfoText." + screen), false, 0, null);
    }
}
