/*
 * Lists the known cities and downloads them through the data service when none are available yet.
 * On tap it saves the chosen city id in preferences and tells the Main activity. The city list is
 * kept so that list positions map back to City objects.
 */
package ch.nth.cityhighlights.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class SelectCityFragmentV2 extends BaseGPSListenerFragment implements AdapterView.OnItemClickListener {
    /**
     * Request code passed to downloadCities and matched in onDataServiceMessageReceived to
     * recognize this fragment's reply.
     */
    private static final int COMMAND_CITIES = 20;
    private TextView mTitle;
    private ListView mList;
    private List<City> mCities;

    public static SelectCityFragmentV2 newInstance(boolean withBackstack) {
        SelectCityFragmentV2 fragment = new SelectCityFragmentV2();
        if (!withBackstack)
            fragment.backstackRemove();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plain_list, container, false);
        mTitle = (TextView) view.findViewById(R.id.textView_plain_title);
        mList = (ListView) view.findViewById(R.id.listView_plain);
        mList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows whatever cities are already available, possibly none, before the service connects.
        showCities();
    }

    private void showCities() {
        // Names are added in mCities order, so row position n is mCities.get(n).
        mCities = DataHolder.instance().getCities(getActivity());
        List<String> names = new ArrayList<String>();
        for (City city : mCities)
            names.add(city.getName());
        mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onDataServiceConnected() {
        // Downloads only when the list is empty, so cities already present are not fetched again
        // here.
        if (DataHolder.instance().getCities(getActivity()).isEmpty())
            mDataService.downloadCities(COMMAND_CITIES);
    }

    @Override
    public void onDataServiceMessageReceived(int command, int statusCode) {
        // The getView check skips the refresh when the reply arrives after the view is gone, since
        // showCities needs mList. Any status code triggers the refresh, and DataHolder's state is
        // cleared before the list is rebuilt.
        if (command == COMMAND_CITIES && getView() != null) {
            DataHolder.instance().clearVariables();
            showCities();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int cityId = mCities.get(position).getCityId();
        // The choice is already stored in preferences when Main's handler runs. The cast requires
        // Main as the host activity.
        PreferenceHelper.instance(getActivity()).setIntPreference(PreferenceHelper.FILE, PreferenceHelper.SELECTED_CITY_ID, cityId);
        ((Main) getActivity()).onCitySelected(cityId);
    }

    @Override
    public void loadViewTitles() {
        // Reuses PlainTitleFragment's localization lookup, since this class does not extend it.
        String title = PlainTitleFragment.text(getActivity(), "SelectCity.Title");
        createCustomActionBar(title, false);
        setTitleToView(mTitle, title);
    }
}
