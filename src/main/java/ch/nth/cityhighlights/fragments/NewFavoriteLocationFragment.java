/*
 * Lets the user edit a location's title, address and coordinates, prefilled from the factory
 * arguments, and passes the result to the registered listeners. Listeners must be added before
 * Save is pressed. mButtonSave must exist before loadViewTitles uses it, which holds because
 * onCreateView runs first.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

// Editor of a saved location. Save hands the listeners a Bundle: "latitude"/"longitude" (Double,
// left out when not a number), "title", "cupon.address"; then goes back.
public class NewFavoriteLocationFragment extends BaseFragment {
    /**
     * Listeners are called in the order they were added; the same listener added twice is called
     * twice.
     */
    private final List<GenericItemSelectionListener> mListeners = new ArrayList<>();
    private EditText mTitle, mAddress, mLatitude, mLongitude;
    private Button mButtonSave;

    public static NewFavoriteLocationFragment newInstance(double latitude, double longitude, String title, String address) {
        NewFavoriteLocationFragment fragment = new NewFavoriteLocationFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putString("title", title);
        args.putString("cupon.address", address);
        fragment.setArguments(args);
        return fragment;
    }

    public void addItemSelectedListener(GenericItemSelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_favorite_location, container, false);
        Bundle args = getArguments();
        mTitle = (EditText) rootView.findViewById(R.id.editText_location_title);
        mAddress = (EditText) rootView.findViewById(R.id.editText_location_address);
        mLatitude = (EditText) rootView.findViewById(R.id.editText_location_latitude);
        mLongitude = (EditText) rootView.findViewById(R.id.editText_location_longitude);
        mTitle.setText(args.getString("title"));
        mAddress.setText(args.getString("cupon.address"));
        // String.valueOf prints the double, so 47.3769 shows as "47.3769" and a missing argument
        // shows as "0.0".
        mLatitude.setText(String.valueOf(args.getDouble("latitude")));
        mLongitude.setText(String.valueOf(args.getDouble("longitude")));
        mButtonSave = (Button) rootView.findViewById(R.id.button_save_location);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Title and address are trimmed. Coordinates are not, but Double.valueOf itself
                // ignores leading and trailing whitespace.
                bundle.putString("title", mTitle.getText().toString().trim());
                bundle.putString("cupon.address", mAddress.getText().toString().trim());
                // Both parses share one try block. If latitude fails, longitude is never
                // attempted, so both are absent. If only longitude fails, for example "8.54x",
                // latitude is kept and longitude is absent.
                try {
                    bundle.putSerializable("latitude", Double.valueOf(mLatitude.getText().toString()));
                    bundle.putSerializable("longitude", Double.valueOf(mLongitude.getText().toString()));
                } catch (NumberFormatException e) {
                    Utils.doLogException(e);
                }
                // The keyboard is hidden while the view is still attached, before popping back.
                hideSoftKeyboard(v);
                // Listeners get the bundle before the back stack is popped, so they run while this
                // fragment is still on screen.
                for (GenericItemSelectionListener listener : mListeners) {
                    listener.onSelectedObject(bundle);
                }
                // Pops this screen whatever was parsed, so an unparsable coordinate still closes
                // the editor.
                getFragmentManager().popBackStack();
            }
        });
        return rootView;
    }

    @Override
    public void loadViewTitles() {
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        createCustomActionBar(PlistParser.getStringProperty(localizations, "Favorites.NewLocation"), false);
        mButtonSave.setText(PlistParser.getStringProperty(localizations, "common.done"));
    }
}
