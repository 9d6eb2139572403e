/*
 * Shows the user's favorites for the selected city under three tabs: highlights, coupons and saved
 * locations. Each tab can be shown as a list or as map markers. After the map is ready, loadData
 * asks the bound data service for favorites groups; the reply comes back through
 * onDataServiceMessageReceived, which calls displayData. displayData starts DisplayDataTask, which
 * reads the selected tab's data from content providers off the main thread and then, on the main
 * thread, builds the list adapters or rebuilds the markers. mSelectedDisplayOption,
 * mSelectedDisplayList and mEditModeEnabled are the shared state every path reads; the tabs, the
 * list/map item and the edit item each change one of them and call displayData again.
 */
package ch.nth.cityhighlights.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.CouponsListAdapter;
import ch.nth.cityhighlights.adapters.FavoriteGroupsAdapter;
import ch.nth.cityhighlights.adapters.FavoriteLocationAdapter;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowFavoriteLocationsAdapter;
import ch.nth.cityhighlights.adapters.InfoWindowHighlightsAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.base.BaseMapViewFragment;
import ch.nth.cityhighlights.listeners.GenericItemSelectionListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.HighlightGroupHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.coupon.Coupons;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.models.locations.FavoriteLocations;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.DialogUtils;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.TypefaceSegmentedControlButton;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.commonsware.cwac.merge.MergeAdapter;
import com.dd.plist.NSDictionary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.Serializable;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Uses mMap, mMapView, the data service fields, mBackstackRemove and helpers such as
 * replaceFragment and showProgressLayout without declaring them, so they come from
 * BaseMapViewFragment and are read here, not set up.
 */
public class FavoritesFragment extends BaseMapViewFragment {

    /**
     * Rebuilt from scratch in setHighlightList on every highlights refresh. The item click
     * listener reads rows from this field, so it must be the adapter currently set on
     * mListViewCityManagerHighlights.
     */
    private MergeAdapter mMergeAdapter = new MergeAdapter();

    /**
     * Which tab is shown. It drives both the query in DisplayDataTask and which list or marker map
     * is used; it stays on highlights unless the fragment arguments name another tab.
     */
    private FavoriteDisplayOptions mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
    /**
     * True for list mode, false for map mode; toggled by the list/map menu item. It also picks the
     * ad container that loadAd fills and decides whether the edit item is visible.
     */
    private boolean mSelectedDisplayList = true;
    /**
     * When true, adapters are built with delete controls and item clicks are ignored; flipped by
     * editFavorites.
     */
    private boolean mEditModeEnabled = false;

    private LinearLayout mContainerList;
    private FrameLayout mContainerMap;

    private FrameLayout mFrameLayoutBlackRectangleBlocker;
    /**
     * Plain list used only on the highlights tab, fed by mMergeAdapter.
     */
    private ListView mListViewCityManagerHighlights;
    /**
     * Shared by the coupons and locations tabs. On the highlights tab it also briefly receives the
     * two group adapters while it is hidden.
     */
    private DragSortListView mDragSortListView;
    private TypefaceSegmentedControlButton mHighlightsTab;
    private TypefaceSegmentedControlButton mCouponsTab;
    private TypefaceSegmentedControlButton mLocationsTab;
    /**
     * The highlight, coupon and location lists are cleared on every DisplayDataTask run, and only
     * the selected tab's lists are refilled. The two group lists are replaced only on the
     * highlights tab.
     */
    private List<HItem> mTopTenHighlights = new ArrayList<>();
    private List<HItem> mParsedHighlightFavorites = new ArrayList<>();
    private List<HFavoritesGroup> mPersonalFavoritesGroups = new ArrayList<>();
    private FavoriteGroupsAdapter mPersonalFavoriteGroupsAdapter;
    private List<HFavoritesGroup> mCityManagersFavoritesGroups = new ArrayList<>();
    private FavoriteGroupsAdapter mCityManagersFavoriteGroupsAdapter;
    private List<Coupon> mParsedCouponFavorites = new ArrayList<>();
    private List<FavoriteLocation> mParsedLocationFavorites = new ArrayList<>();
    private HighlightListAdapter mTopTenListAdapter;
    private HighlightListAdapter mHighlightListAdapter;
    private CouponsListAdapter mCouponsListAdapter;
    private FavoriteLocationAdapter mLocationsListAdapter;
    private RadioGroup mRadioGroupTabs;
    private DragSortController mDragSortController;

    private FrameLayout mFrameAdContainerMap;
    private FrameLayout mFrameAdContainerList;

    /**
     * Marker-to-content maps that marker and info window clicks use to find what a marker stands
     * for. Every map redraw clears all three together with the map, so no key outlives its marker.
     */
    private HashMap<Marker, HItems> mHighlightMarkers = new HashMap<>();
    private HashMap<Marker, HItems> mCouponMarkers = new HashMap<>();
    private HashMap<Marker, FavoriteLocations> mLocationMarkers = new HashMap<>();

    /**
     * Saved state from onCreate, passed to initMapView in onCreateView.
     */
    private Bundle mBundle;
    /**
     * Latest position from onLocationFound. It is null until a fix arrives; until then new
     * adapters get null and the add-location flow starts from the current city's coordinates.
     */
    private Location mMyLocation;
    private ImageButton mImageButtonChangeMapType;
    private Button mButtonAddLocation;
    private String mEditStr, mDoneStr, mMultipleHighlightsTitle, mMultipleCouponsTitle, mMultipleLocationsTitle;
    private String mTopTenSectionStr, mCityManagersSectionStr, mMyFavoritestSectionStr, mFavoriteHighlightsNoData;
    private String mFavoritesPersonalTitle, mFavoritesPersonalSubtitle, mFavoritesPersonalCreateGroup, mFavoritesPersonalNoData;
    private String mFavoritesCityManagerTitle, mFavoritesCityManagerSubtitle, mFavoritesCityManagerNoData;
    private String mFavoritesNoHighlightsAlertTitle, mFavoritesNoHighlightsAlertMessage, mGeneralCloseText, mListStr, mMapStr;
    /**
     * Bound inside setHighlightList to the add-group row, and createGroupFavorites reads its text.
     * It is null until the highlights list has been built once and is replaced on every rebuild.
     */
    private EditText mEditTextQuery;
    /**
     * Token-to-SkuDetails map from the last price lookup, or null when that lookup failed. It
     * keeps its old value when no group had a token, and group clicks use it to choose whether
     * GroupFavoritesFragment opens with a purchase dialog and price.
     */
    private Map<String, SkuDetails> mCityManagersFavoritesSkuDetails;

    /**
     * Plain instance with no arguments, so onCreate keeps the highlights tab and list mode.
     * backstackRemove is called on it directly instead of through the arguments.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        favoritesFragment.backstackRemove();
        return favoritesFragment;
    }

    /**
     * Stores the tab by its enum name, plus the back-stack flag. onCreate reads both back with the
     * same key strings, so the keys must stay in step.
     */
    public static FavoritesFragment newInstance(FavoriteDisplayOptions selectedTabOption, boolean backstackRemove) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString("selected.tab.option.index", selectedTabOption.name());
        args.putBoolean("backstack.remove", backstackRemove);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for onCreateView, which hands it to initMapView.
        mBundle = savedInstanceState;
        Bundle args = getArguments();
        if (args != null) {
            // valueOf throws when the stored string is not a constant name, so the argument must
            // come from FavoriteDisplayOptions.name() as newInstance writes it.
            mSelectedDisplayOption = FavoriteDisplayOptions.valueOf(args.getString("selected.tab.option.index"));
            mBackstackRemove = args.getBoolean("backstack.remove");
        }
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        Utils.sendGAScreenView(getActivity(), "Favorites");
    }


    /**
     * Only finds views and wires listeners; content is filled later by DisplayDataTask. The tab
     * chosen in onCreate is shown by checking its segment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        mFrameLayoutBlackRectangleBlocker = (FrameLayout) rootView.findViewById(R.id.frameLayout_black_rectangle_blocker);

        mHighlightsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavHighlights);
        mCouponsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavCoupons);
        mLocationsTab = (TypefaceSegmentedControlButton) rootView.findViewById(R.id.controlButton_FavLocations);
        mHighlightsTab.setOnClickListener(mTabOnClickListener);
        mCouponsTab.setOnClickListener(mTabOnClickListener);
        mLocationsTab.setOnClickListener(mTabOnClickListener);

        mRadioGroupTabs = (RadioGroup) rootView.findViewById(R.id.radioGroup_favorites);
        // Checks the segment that matches the initial tab. Any option other than highlights or
        // locations lands on coupons.
        if (mSelectedDisplayOption == FavoriteDisplayOptions.HIGHLIGHTS) {
            mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
        } else if (mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS) {
            mRadioGroupTabs.check(R.id.controlButton_FavLocations);
        } else {
            mRadioGroupTabs.check(R.id.controlButton_FavCoupons);
        }

        mListViewCityManagerHighlights = (ListView) rootView.findViewById(R.id.listView_highlight_favorites);

        mDragSortListView = (DragSortListView) rootView.findViewById(R.id.listView_coupon_favorites);
        // Removal and sorting are enabled on this controller, with the view id click_remove as the
        // remove target. Removed rows reach onRemoveCoupon, which onActivityCreated installs.
        mDragSortController = new DragSortController(mDragSortListView);
        mDragSortController.setClickRemoveId(R.id.click_remove);
        mDragSortController.setRemoveEnabled(true);
        mDragSortController.setSortEnabled(true);
        mDragSortController.setRemoveMode(DragSortController.CLICK_REMOVE);
        mDragSortController.setDragInitMode(DragSortController.ON_LONG_PRESS);
        mDragSortListView.setFloatViewManager(mDragSortController);
        mDragSortListView.setOnTouchListener(mDragSortController);

        MapView mapView = (MapView) rootView.findViewById(R.id.mapView_favorites);
        // Data loading does not start here; it waits for onMapPrepared, because displayData draws
        // nothing while mMap is null.
        initMapView(mapView, mBundle);

        mImageButtonChangeMapType = (ImageButton) rootView.findViewById(R.id.imageButton_change_map_type);
        mImageButtonChangeMapType.setOnClickListener(mOnClickListener);
        mImageButtonChangeMapType.setVisibility(View.VISIBLE);

        mButtonAddLocation = (Button) rootView.findViewById(R.id.button_add_favorite_location);
        mButtonAddLocation.setOnClickListener(mOnClickListener);

        mFrameAdContainerMap = (FrameLayout) rootView.findViewById(R.id.frame_ad_container_map);
        mFrameAdContainerList = (FrameLayout) rootView.findViewById(R.id.frame_ad_container_list);

        mContainerList = (LinearLayout) rootView.findViewById(R.id.favorit_container_list);
        mContainerMap = (FrameLayout) rootView.findViewById(R.id.favorit_container_map);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mBackstackRemove) {
            setHomeAsUpIcon(R.drawable.ic_menu_2);
            backstackRemove();
        } else {
            setHomeAsUpIcon(R.drawable.ic_action_navigation_back);
        }

        // Only the drag-sort list gets its listeners here. The highlights ListView gets its click
        // listener each time setHighlightList runs.
        mDragSortListView.setOnItemClickListener(mOnItemClickListener);
        mDragSortListView.setRemoveListener(onRemoveCoupon);

        setTransparentFrameHeight(mFrameLayoutBlackRectangleBlocker);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location updates are started on every onStart, and fixes arrive in onLocationFound.
        initLocationManagerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the progress layout and makes the map view visible again, so a spinner left by a
        // pending request is not shown on return.
        doShowProgressLayout(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorites_menu, menu);
        // The item is labelled with the mode a tap switches to: the map title while the list is
        // shown, the list title while the map is shown.
        menu.findItem(R.id.action_list_map).setTitle(mSelectedDisplayList ? mMapStr : mListStr);

        MenuItem editButton = menu.findItem(R.id.action_favorite_edit);
        // The edit title is set only once loadViewTitles has loaded both strings. That method
        // invalidates the menu, so this code runs again with them.
        if (!TextUtils.isEmpty(mEditStr) && !TextUtils.isEmpty(mDoneStr)) {
            if (mEditModeEnabled) {
                editButton.setTitle(mDoneStr);
            } else {
                editButton.setTitle(mEditStr);
            }
        }
        // Editing applies only to lists, so the item is hidden in map mode.
        editButton.setVisible(mSelectedDisplayList);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_info:
                replaceFragment(InfoTextFragment.newInstance(Constants.InfoTextTranslationScreens.FAVORITES), false);
                break;
            case R.id.action_list_map:
                // The menu is invalidated to relabel both items, and data is reloaded because map
                // and list are built by different branches of DisplayDataTask.
                mSelectedDisplayList = !mSelectedDisplayList;
                getActivity().supportInvalidateOptionsMenu();
                displayData();
                break;
            case R.id.action_favorite_edit:
                // Edit mode needs a logged-in user. Otherwise tryDisplayLoginRequiredDialog runs,
                // and it prompts only anonymous users.
                if (Utils.isUserLoggedIn(getActivity())) {
                    editFavorites();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void loadViewTitles() {
        // Every label comes from the localization plist. If the plist is not loaded, all label
        // fields keep their previous values and the menu is not invalidated.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            createCustomActionBar(PlistParser.getStringProperty(localizations, "Favorite.Title"), false);

            mMultipleHighlightsTitle = PlistParser.getStringProperty(localizations, "FindHighlights.multiplePois.chooseHighlights");
            mMultipleCouponsTitle = PlistParser.getStringProperty(localizations, "FindHighlights.multiplePois.chooseCoupons ");
            mMultipleLocationsTitle = PlistParser.getStringProperty(localizations, "FindHighlights.multiplePois.locations.title");
            mEditStr = PlistParser.getStringProperty(localizations, "common.edit");
            mDoneStr = PlistParser.getStringProperty(localizations, "common.done");
            mHighlightsTab.setText(PlistParser.getStringProperty(localizations, "Favorite.Highlights"));
            mCouponsTab.setText(PlistParser.getStringProperty(localizations, "Favorite.Coupons"));
            mLocationsTab.setText(PlistParser.getStringProperty(localizations, "Favorite.Locations"));
            mCityManagersSectionStr = PlistParser.getStringProperty(localizations, "Favorites.CityManagers.FavoriteHighlights");
            mTopTenSectionStr = PlistParser.getStringProperty(localizations, "Favorites.TopHighlights");
            mButtonAddLocation.setText(PlistParser.getStringProperty(localizations, "Favorites.NewLocation"));
            mMyFavoritestSectionStr = PlistParser.getStringProperty(localizations, "Favorites.MyFavoriteHighlights");
            mFavoriteHighlightsNoData = PlistParser.getStringProperty(localizations, "Favorites.MyFavoriteHighlights.NoData");

            mFavoritesPersonalTitle = PlistParser.getStringProperty(localizations, "Favorites.Personal.Title");
            mFavoritesPersonalSubtitle = PlistParser.getStringProperty(localizations, "Favorites.Personal.Subtitle");
            mFavoritesPersonalCreateGroup = PlistParser.getStringProperty(localizations, "Favorites.Personal.CreateGroup");
            mFavoritesPersonalNoData = PlistParser.getStringProperty(localizations, "Favorites.Personal.NoData");
            mFavoritesCityManagerTitle = PlistParser.getStringProperty(localizations, "Favorites.CityManager.Title");
            mFavoritesCityManagerSubtitle = PlistParser.getStringProperty(localizations, "Favorites.CityManager.Subtitle");
            mFavoritesCityManagerNoData = PlistParser.getStringProperty(localizations, "Favorites.CityManager.NoData");

            mFavoritesNoHighlightsAlertTitle = PlistParser.getStringProperty(localizations, "Favorites.NoHighlightsAlert.Title");
            mFavoritesNoHighlightsAlertMessage = PlistParser.getStringProperty(localizations, "Favorites.NoHighlightsAlert.Message");

            mGeneralCloseText = PlistParser.getStringProperty(localizations, "General.Close");

            mListStr = PlistParser.getStringProperty(localizations, "Perspective.List.Title");
            mMapStr = PlistParser.getStringProperty(localizations, "Perspective.Map.Title");
            // Rebuilds the options menu so the list/map and edit items pick up the new strings.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets up the map and loads the favorites once the map is ready.
     */
    @Override
    public void onMapPrepared() {
        // Listeners and map type are applied first. loadData then starts the request whose reply
        // leads to displayData.
        setUpMapIfNeeded();
        loadData();
    }

    public void editFavorites() {
        // Flips edit mode, relabels the edit item and rebuilds the lists, so the adapters are
        // created with or without delete controls.
        mEditModeEnabled = !mEditModeEnabled;
        getActivity().supportInvalidateOptionsMenu();
        displayData();
    }

    @SuppressLint("MissingPermission")
    private void setUpMapIfNeeded() {
        try {
            // A null map leaves everything unset, and displayData later refuses to draw without
            // one.
            if (mMap != null) {
                // The my-location layer is enabled only when location permission is held; the Maps
                // API throws a SecurityException otherwise.
                if (Utils.hasLocationPermissions()) {
                    mMap.setMyLocationEnabled(true);
                }
                mMap.setOnInfoWindowClickListener(mOnInfoWindowClickListener);
                mMap.setOnMarkerClickListener(mOnMarkerClickListener);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                // A true map-type preference selects the normal map and false selects satellite.
                // The change-type button's selected state is set from the same flag.
                mMap.setMapType(getMapTypeFromPref() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
                mImageButtonChangeMapType.setSelected(getMapTypeFromPref());
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Map mode hides both lists but keeps the add-location button on the locations tab; list mode
     * defers to setListVisibility. The map view and both containers are switched in either case.
     */
    private void setListLayoutVisibility(boolean displayAsList) {
        if (!displayAsList) {
            mListViewCityManagerHighlights.setVisibility(View.GONE);
            mDragSortListView.setVisibility(View.GONE);
            mButtonAddLocation.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS
                    ? View.VISIBLE : View.GONE);
        } else {
            setListVisibility();
        }
        mMapView.setVisibility(displayAsList ? View.INVISIBLE : View.VISIBLE);
        mContainerMap.setVisibility(displayAsList ? View.GONE : View.VISIBLE);
        mContainerList.setVisibility(displayAsList ? View.VISIBLE : View.GONE);
    }

    private void setListVisibility() {
        // Highlights use the plain ListView with the merge adapter. Coupons and locations share
        // the drag-sort list, and only the locations tab shows the add button.
        mListViewCityManagerHighlights.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.HIGHLIGHTS
                ? View.VISIBLE : View.GONE);
        mDragSortListView.setVisibility(mSelectedDisplayOption != FavoriteDisplayOptions.HIGHLIGHTS
                ? View.VISIBLE : View.GONE);
        mButtonAddLocation.setVisibility(mSelectedDisplayOption == FavoriteDisplayOptions.LOCATIONS
                ? View.VISIBLE : View.GONE);
    }

    private void displayData() {
        try {
            // Throwing here only leads to the catch below, which logs and does nothing else.
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            // Without a map, neither mode is drawn, not just the map view. The progress layout is
            // hidden so the screen is not left on a spinner.
            if (mMap == null) {
                Utils.doLog("google map is null, check if google play services are available in phone");
                doShowProgressLayout(false);
                return;
            }
            setListLayoutVisibility(mSelectedDisplayList);
            // Visibility and the ad are applied before the background load, so the right container
            // is already visible while the task runs.
            loadAd();
            new DisplayDataTask(getActivity()).execute();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    @Override
    protected void onLocationFound(Location location) {
        // Adapters that already exist get the new position through setLocation. Adapters built
        // later take mMyLocation when they are constructed.
        mMyLocation = location;
        if (mHighlightListAdapter != null) {
            mHighlightListAdapter.setLocation(mMyLocation);
        }
        if (mLocationsListAdapter != null) {
            mLocationsListAdapter.setLocation(mMyLocation);
        }
    }

    /**
     * Adds one marker for a single highlight, with the icon generated for a count of 1. The marker
     * is registered in mHighlightMarkers as a one-item HItems group, so click handlers treat it
     * like a grouped marker.
     */
    private void addHighlightMarkerFromGroup(final HItem highlight) {
        // create bitmap
        BitmapDescriptor bitmapDescriptor = generateBitmapDescriptor(highlight.getCategoryRefId(), 1);
        MarkerOptions markerOptions = new MarkerOptions().position(highlight.getLocation()).icon(bitmapDescriptor);

        Marker mapMarker = mMap.addMarker(markerOptions);

        HItems highlightsGroup = new HItems();
        // The double-brace initializer creates an anonymous ArrayList subclass that holds just
        // this highlight.
        highlightsGroup.setData(new ArrayList<HItem>() {{
            add(highlight);
        }});
        mHighlightMarkers.put(mapMarker, highlightsGroup);
    }

    /**
     * Draws one marker per group of highlights or coupons at the first item's position, with an
     * icon generated from the group size; isHighlight picks the marker map that records it. Null
     * or empty groups add nothing. Example: a group of three coupons gives one marker whose icon
     * is generated with count 3, stored in mCouponMarkers.
     */
    private void addHighlightMarker(HItems highlightsGroup, boolean isHighlight) {
        try {
            // Returns without a marker when the fragment has no activity by the time the task
            // finishes.
            if (getActivity() == null) {
                return;
            }
            if (highlightsGroup == null) {
                return;
            }

            int count = highlightsGroup.getData().size();
            if (count > 0) {
                HItem highlight = highlightsGroup.getData().get(0);

                // create bitmap
                BitmapDescriptor bitmapDescriptor = generateBitmapDescriptor(highlight.getCategoryRefId(), count);
                LatLng location = highlight.getLocation();
                MarkerOptions markerOptions = new MarkerOptions().position(location).icon(bitmapDescriptor);

                Marker mapMarker = mMap.addMarker(markerOptions);

                if (isHighlight) {
                    mHighlightMarkers.put(mapMarker, highlightsGroup);
                } else {
                    mCouponMarkers.put(mapMarker, highlightsGroup);
                }
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Same pattern for saved locations: the first location's position, an icon generated from the
     * group size, and an entry in mLocationMarkers.
     */
    private void addFavoriteLocationMarker(FavoriteLocations loactionsGroup) {
        if (loactionsGroup == null) {
            return;
        }

        try {
            int count = loactionsGroup.getLocations().size();
            if (count > 0) {
                FavoriteLocation favoriteLocation = loactionsGroup.getLocations().get(0);

                // create bitmap
                BitmapDescriptor bitmapDescriptor = generateBitmapDescriptor(55555, count);
                LatLng location = favoriteLocation.getLocation();
                MarkerOptions markerOptions = new MarkerOptions().position(location).icon(bitmapDescriptor);

                Marker mapMarker = mMap.addMarker(markerOptions);
                mLocationMarkers.put(mapMarker, loactionsGroup);
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Reads the selected city id from shared preferences and asks the data service to download
     * that city's favorites groups. The result arrives later in onDataServiceMessageReceived.
     */
    private void loadData() {
        try {
            int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            // request favorites groups of the selected city if service is bound, else wait
            if (mIsDataServiceBound && mDataService != null) {
                showProgressLayout(true);
                mDataService.getFavoritesGroupsByCity(selectedCityId, 14, true);
                // Clears the deferral so a later connection callback does not send the request a
                // second time.
                mPleaseStartDownloadAfterBinding = false;
            } else {
                mPleaseStartDownloadAfterBinding = true;
            }
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * function is triggered when service is bound successfully
     */
    @Override
    public void onDataServiceConnected() {
        // check if download is in progress and if true display progress spinner and wait for BC
        if (mDataService.isPeriodicDownloadInProgress()) {
            showProgressLayout(true);
        } else if (mPleaseStartDownloadAfterBinding) {
            // Sends the request that loadData deferred because the service was not yet bound.
            loadData();
        }
    }

    @Override
    public void onDataServiceDisconnected() {
    }

    @Override
    public void onDataServiceMessageReceived(int finishedOperation, int statusCode) {
        Utils.doLog("received command (favorites) " + finishedOperation);

        // A 401 (unauthorized) status opens the login screen instead of refreshing the tab.
        if (statusCode == 401) {
            showProgressLayout(false);
            Utils.showLoginActivity(getActivity());
            return;
        } else if (finishedOperation == 15) {
            return;
        }
        // Every other finished operation hides the spinner and redraws the current tab from local
        // data, whatever its status code.
        doShowProgressLayout(false);
        displayData();
    }

    /**
     * Removes a deleted highlight or coupon from its list adapter and hides the spinner; other
     * types only hide it. It is called from both success and error callbacks, so the row
     * disappears locally either way.
     */
    private void removeFavoritFromList(final Object item) {
        if (getActivity() == null || item == null) {
            return;
        }
        // Response callbacks may arrive on any thread, so the adapter change is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (item instanceof HItem) {
                    if (mHighlightListAdapter != null) {
                        mHighlightListAdapter.remove((HItem) item);
                    }
                } else if (item instanceof Coupon) {
                    if (mCouponsListAdapter != null) {
                        mCouponsListAdapter.remove((Coupon) item);
                    }
                }
                doShowProgressLayout(false);
            }
        });
    }

    /**
     * Pairs the base spinner with the map view: the map is hidden while loading and shown again
     * afterwards. The map view is shown again even in list mode, where its container is gone.
     */
    private void doShowProgressLayout(boolean show) {
        showProgressLayout(show);
        mMapView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the highlights tab as one merged list. Its sections are personal groups with a
     * create-group field, city manager groups, the city manager's own highlights and the top ten.
     * It needs both group adapters, so it is only called from setCityManagersFavoritesList after
     * setPersonalFavoritesList has run.
     */
    private void setHighlightList(Activity activity) {
        setListVisibility();
        // Kept for onLocationFound and for mOnDeleteHighlightClickListener, which reads rows from
        // it by position.
        mHighlightListAdapter = new HighlightListAdapter(activity, mMyLocation, mParsedHighlightFavorites, mEditModeEnabled, false);
        mHighlightListAdapter.setOnDeleteClickListener(mOnDeleteHighlightClickListener);

        // A fresh MergeAdapter on each build keeps section views from earlier refreshes from
        // piling onto the old one.
        mMergeAdapter = new MergeAdapter();

        LayoutInflater inflater = LayoutInflater.from(activity);

        // Header rows are inflated without a parent because the MergeAdapter supplies them as
        // standalone views.
        View displayPersonalTitle = inflater.inflate(R.layout.section_city_manager_favorites, null);
        ((TextView) displayPersonalTitle.findViewById(R.id.textView_title)).setText(mFavoritesPersonalTitle);
        mMergeAdapter.addView(displayPersonalTitle);

        View displayPersonalSubtitle = inflater.inflate(R.layout.section_group_favorites_subtitle, null);
        ((TextView) displayPersonalSubtitle.findViewById(R.id.textView_subtitle)).setText(mFavoritesPersonalSubtitle);
        mMergeAdapter.addView(displayPersonalSubtitle);

        View addGroupPersonalTitle = inflater.inflate(R.layout.section_add_group_favorites, null);
        // The create-group field lives in a list row, so mEditTextQuery points at a newly
        // inflated, empty field after every rebuild.
        mEditTextQuery = (EditText) addGroupPersonalTitle.findViewById(R.id.editText_add_group_favorites_list);
        mEditTextQuery.setHint(mFavoritesPersonalCreateGroup);
        mEditTextQuery.setOnEditorActionListener(mOnEditorActionListener);
        mMergeAdapter.addView(addGroupPersonalTitle);

        // An empty personal group list gets a placeholder row instead of its adapter; city manager
        // groups are handled the same way below.
        if (mPersonalFavoriteGroupsAdapter.getCount() == 0) {
            View personalEmptyView = inflater.inflate(R.layout.favorites_empty_list_item, null);
            ((TextView) personalEmptyView.findViewById(R.id.textView_empty)).setText(mFavoritesPersonalNoData);
            mMergeAdapter.addView(personalEmptyView);
        } else {
            mMergeAdapter.addAdapter(mPersonalFavoriteGroupsAdapter);
        }

        View displayCityManagersTitle = inflater.inflate(R.layout.section_city_manager_favorites, null);
        ((TextView) displayCityManagersTitle.findViewById(R.id.textView_title)).setText(mFavoritesCityManagerTitle);
        mMergeAdapter.addView(displayCityManagersTitle);

        View displayCityManagersSubtitle = inflater.inflate(R.layout.section_group_favorites_subtitle, null);
        ((TextView) displayCityManagersSubtitle.findViewById(R.id.textView_subtitle)).setText(mFavoritesCityManagerSubtitle);
        mMergeAdapter.addView(displayCityManagersSubtitle);

        if (mCityManagersFavoriteGroupsAdapter.getCount() == 0) {
            View cityManagersEmptyView = inflater.inflate(R.layout.favorites_empty_list_item, null);
            ((TextView) cityManagersEmptyView.findViewById(R.id.textView_empty)).setText(mFavoritesCityManagerNoData);
            mMergeAdapter.addView(cityManagersEmptyView);
        } else {
            mMergeAdapter.addAdapter(mCityManagersFavoriteGroupsAdapter);
        }

        // The city manager's highlights and the top ten are each added only when non-empty, each
        // under its own header. Their adapters are always built with edit mode off.
        CityManager cityManager = CityManager.getCurrentCityManager(activity, CityManager.PROJECTION_ALL_DATA);
        if (cityManager != null) {
            List<HItem> highlights = cityManager.getHighlights(activity);
            if (highlights.size() > 0) {
                View cityManagerHighlightsTitle = inflater.inflate(R.layout.section_city_manager_favorites, null);
                ((TextView) cityManagerHighlightsTitle.findViewById(R.id.textView_title)).setText(mCityManagersSectionStr);
                mMergeAdapter.addView(cityManagerHighlightsTitle);
                HighlightListAdapter cityManagersListAdapter = new HighlightListAdapter(activity, mMyLocation, highlights, false, false);
                mMergeAdapter.addAdapter(cityManagersListAdapter);
            }
        }

        if (mTopTenHighlights.size() > 0) {
            mTopTenListAdapter = new HighlightListAdapter(activity, mMyLocation, mTopTenHighlights, false, false);

            View topTenTitle = inflater.inflate(R.layout.section_city_manager_favorites, null);
            ((TextView) topTenTitle.findViewById(R.id.textView_title)).setText(mTopTenSectionStr);
            mMergeAdapter.addView(topTenTitle);
            mMergeAdapter.addAdapter(mTopTenListAdapter);
        }
        // The click listener is set on every rebuild. It checks for MergeAdapter to route taps on
        // this list into the highlights branch.
        mListViewCityManagerHighlights.setAdapter(mMergeAdapter);
        mListViewCityManagerHighlights.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Coupons list on the shared drag-sort list. onRemoveCoupon and item clicks read rows from
     * mCouponsListAdapter by position.
     */
    private void setCouponsList(Activity activity) {
        setListVisibility();
        mCouponsListAdapter = new CouponsListAdapter(activity, mMyLocation, mParsedCouponFavorites, mEditModeEnabled);
        mDragSortListView.setAdapter(mCouponsListAdapter);
    }

    /**
     * Locations list; deletes go through mOnDeleteLocationClickListener. Item clicks look up
     * the adapter's row at the clicked position, since a reload refills mParsedLocationFavorites
     * off the main thread.
     */
    private void setFavoriteLocationsList(Activity activity) {
        setListVisibility();
        mLocationsListAdapter = new FavoriteLocationAdapter(activity, mMyLocation, mParsedLocationFavorites, mEditModeEnabled);
        mLocationsListAdapter.setOnDeleteClickListener(mOnDeleteLocationClickListener);
        mDragSortListView.setAdapter(mLocationsListAdapter);
    }

    /**
     * Sets the personal groups adapter on the drag-sort list, which stays hidden on the highlights
     * tab. The adapter is created here because setHighlightList adds it to the merge adapter.
     */
    private void setPersonalFavoritesList(Activity activity) {
        setListVisibility();
        mPersonalFavoriteGroupsAdapter = new FavoriteGroupsAdapter(activity, mPersonalFavoritesGroups, true, mEditModeEnabled);
        mPersonalFavoriteGroupsAdapter.setOnDeleteClickListener(mOnDeleteFavoriteGroupClickListener);
        mDragSortListView.setAdapter(mPersonalFavoriteGroupsAdapter);
    }



    /**
     * Collects the city manager groups' tokens as SKU ids and asks BillingManager for their
     * details. The list is built only once the response arrives; when there are no tokens it is
     * built at once without prices.
     */
    private void getCityManagersFavoritesPrices(final Activity context) {

        List<String> skuArray = new ArrayList<>();
        // Null groups and groups with an empty token are skipped, so only groups with a token are
        // priced.
        for (HFavoritesGroup group : mCityManagersFavoritesGroups) {
            if (group != null && !TextUtils.isEmpty(group.getToken())) {
                skuArray.add(group.getToken());
            }
        }
        if (!skuArray.isEmpty()) {
            BillingManager.getSkuDetails(skuArray, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                    // A zero response code turns the result into a token map. Any other code
                    // clears the field, and group clicks then open with no purchase dialog and an
                    // empty price.
                    if (responseCode == 0) {
                        mCityManagersFavoritesSkuDetails = Utils.createSkuDetailsMap(skuDetailsList);
                    } else {
                        mCityManagersFavoritesSkuDetails = null;
                    }
                    // The callback goes on to setCityManagersFavoritesList with the field just
                    // set, so the highlights list appears only after billing answers.
                    setCityManagersFavoritesList(context, mCityManagersFavoritesSkuDetails);
                }
            });
        } else {
            // With no tokens, the list is built immediately without prices;
            // mCityManagersFavoritesSkuDetails keeps whatever it held before.
            setCityManagersFavoritesList(context, null);
        }
    }

    /**
     * Builds the city manager groups adapter from the price map and the login state, sets it on
     * the hidden drag-sort list, then calls setHighlightList, which needs this adapter for the
     * merged list.
     */
    private void setCityManagersFavoritesList(Activity activity, Map<String, SkuDetails> skuDetailsMap) {
        setListVisibility();
        mCityManagersFavoriteGroupsAdapter = new FavoriteGroupsAdapter(activity, mCityManagersFavoritesGroups, false, skuDetailsMap, Utils.isUserLoggedIn(getActivity()), false);
        mDragSortListView.setAdapter(mCityManagersFavoriteGroupsAdapter);
        setHighlightList(activity);
    }

    /**
     * Creates a personal favorites group for the selected city, named by the text field; empty
     * text does nothing. Success and error both hide the spinner and reload the tab.
     */
    private void createGroupFavorites() {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            if (TextUtils.isEmpty(mEditTextQuery.getText().toString())) {
                return;
            }
            doShowProgressLayout(true);
            int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

            HFavoritesGroup group = new HFavoritesGroup();
            group.setCityId(selectedCityId);
            group.setName(mEditTextQuery.getText().toString());
            group.setType("PERSONAL");
            // The group type here is always PERSONAL; this screen never creates city manager
            // groups.
            FragmentUtils.createFavoritesGroup(getActivity(), group, new GenericResponseListener() {
                @Override
                public void onSuccess() {
                    // Only a successful create clears the input field.
                    mEditTextQuery.setText("");
                    doShowProgressLayout(false);
                    displayData();
                }

                @Override
                public void onError() {
                    Utils.doLog(" error while creating favorites group");
                    doShowProgressLayout(false);
                    displayData();
                }
            });

        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    /**
     * Opens NewFavoriteLocationFragment to create a location when given null, or to edit the given
     * one. Its selection listener receives the entered values as a Bundle and either creates a new
     * FavoriteLocation or updates the passed object in place, then redraws.
     */
    private void createUpdateFavoriteLocation(FavoriteLocation location) {
        if (getActivity() == null) {
            return;
        }
        NewFavoriteLocationFragment frg = null;
        if (location == null) {
            double latitude;
            double longitude;
            // A new location starts at the last known position, or at the current city's
            // coordinates when there is no fix yet.
            if (mMyLocation != null) {
                latitude = mMyLocation.getLatitude();
                longitude = mMyLocation.getLongitude();
            } else {
                City currentCity = City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST);
                latitude = currentCity.getLatitude();
                longitude = currentCity.getLongitude();
            }
            // A new location gets an empty title and address; an existing one is prefilled with
            // its own values.
            frg = NewFavoriteLocationFragment.newInstance(latitude, longitude, "", "");
        } else {
            frg = NewFavoriteLocationFragment.newInstance(location.getLatitude(), location.getLongitude(), location.getTitle(), location.getAddress());
        }
        frg.addItemSelectedListener(new GenericItemSelectionListener() {
            @Override
            public void onSelectedObject(Object item) {
                if (item != null) {
                    try {
                        if (getActivity() == null) {
                            return;
                        }
                        // The selected object is cast to Bundle; any other type throws a
                        // ClassCastException, which the catch below logs.
                        Bundle bundle = (Bundle) item;

                        Double latitude = null;
                        // Coordinates are read as Serializable and kept only if they are Double,
                        // so a missing key or another type leaves them null.
                        if (bundle.containsKey("latitude")) {
                            Serializable latitudeSerializable = bundle.getSerializable("latitude");
                            if (latitudeSerializable instanceof Double) {
                                latitude = (Double) latitudeSerializable;
                            }
                        }

                        Double longitude = null;
                        if (bundle.containsKey("longitude")) {
                            Serializable longitudeSerializable = bundle.getSerializable("longitude");
                            if (longitudeSerializable instanceof Double) {
                                longitude = (Double) longitudeSerializable;
                            }
                        }

                        String title = null;
                        if (bundle.containsKey("title")) {
                            title = bundle.getString("title");
                        }

                        String address = null;
                        if (bundle.containsKey("cupon.address")) {
                            address = bundle.getString("cupon.address");
                        }

                        // Nothing is saved without both coordinates and a non-empty title. The
                        // address may be null.
                        if (latitude == null || longitude == null || TextUtils.isEmpty(title)) {
                            return;
                        }

                        int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");

                        // A null location means create, anything else means update. The anonymous
                        // class captures the argument, so the choice is fixed when the editor is
                        // opened.
                        boolean create = location == null;
                        if (create) {
                            FavoriteLocation createFavoriteLocation = new FavoriteLocation();
                            Date currentDate = new Date(System.currentTimeMillis());
                            // The id is an MD5 of the title followed by the current time in this
                            // pattern, formatted in GMT. The same title saved in different seconds
                            // therefore gets different ids.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            String idHash = Utils.md5(title + dateFormat.format(currentDate));
                            // When Utils.md5 returns an empty result, a random UUID becomes the id
                            // instead.
                            createFavoriteLocation.setId(TextUtils.isEmpty(idHash) ? UUID.randomUUID().toString() : idHash);
                            createFavoriteLocation.setCityId(selectedCityId);
                            createFavoriteLocation.setAddress(address);
                            createFavoriteLocation.setLatitude(latitude);
                            createFavoriteLocation.setLongitude(longitude);
                            createFavoriteLocation.setTitle(title);
                            // The same instant is stored as the creation time, which the locations
                            // sort uses for its newest-first order.
                            createFavoriteLocation.setTimeCreated(currentDate);
                            // Success and error both redraw the tab, so the list shows whatever
                            // the local store holds afterwards.
                            FragmentUtils.createFavoriteLocation(getActivity(), createFavoriteLocation, new GenericResponseListener() {
                                @Override
                                public void onSuccess() {
                                    Utils.doLog("success: creating fav. loc.");
                                    displayData();
                                }

                                @Override
                                public void onError() {
                                    Utils.doLog("error: creating fav. loc.");
                                    displayData();
                                }
                            });
                        } else {
                            // Update mutates the FavoriteLocation taken from the list before
                            // sending it; its id and creation time stay unchanged.
                            location.setAddress(address);
                            location.setLatitude(latitude);
                            location.setLongitude(longitude);
                            location.setTitle(title);
                            FragmentUtils.updateFavoriteLocation(getActivity(), location, new GenericResponseListener() {
                                @Override
                                public void onSuccess() {
                                    Utils.doLog("success: update fav. loc.");
                                    displayData();
                                }

                                @Override
                                public void onError() {
                                    Utils.doLog("error: update fav. loc.");
                                    displayData();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        Utils.doLogException(ex);
                    }
                }
            }
        });
        replaceFragment(frg, false);
    }

    ///////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////

    public void displayFavoriteLocationsListDialog(final FavoriteLocations entry, Location location, String dialogTitle) {
        try {
            if (getActivity() == null) {
                throw new Exception("Context is null");
            }
            // A marker with a single location opens the editor directly. With several, a
            // single-choice dialog lists them, and the tapped index picks the location to edit.
            if (entry.getLocations().size() == 1) {
                createUpdateFavoriteLocation(entry.getLocations().get(0));
                return;
            }

            FavoriteLocationAdapter cursorAdapter = new FavoriteLocationAdapter(getActivity(), location, entry.getLocations(), false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(dialogTitle);
            // Item 0 is pre-checked. The handler always dismisses the dialog, and opens the editor
            // only while the fragment still has an activity.
            builder.setCancelable(true).setSingleChoiceItems(cursorAdapter, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (getActivity() != null) {
                                    createUpdateFavoriteLocation(entry.getLocations().get(which));
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                Utils.doLogException(e);
                            }
                        }
                    }
            );

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception ex) {
            Utils.doLogException(ex);
        }
    }

    ///////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////

    private void tryDisplayLoginRequiredDialog() {
        // Only anonymous users get the login prompt and have the spinner hidden; for any other
        // user type the method does nothing.
        if (User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
            doShowProgressLayout(false);
            FragmentUtils.displayLoginRequiredDialog(getActivity());
        }
    }

    /**
     * The container is chosen by the current mode and skipped when it already holds a child view,
     * so each container is filled once rather than on every redraw.
     */
    private void loadAd() {
        if (getActivity() == null) {
            return;
        }
        FrameLayout adContainer = mSelectedDisplayList ? mFrameAdContainerList : mFrameAdContainerMap;
        if (adContainer.getChildCount() > 0) {
            return;
        }

        FragmentUtils.setMasAdView(adContainer);
    }

    /**
     * Keeps the first highlight for each highlight id, in order; highlights with an empty id are
     * never treated as duplicates. Example: ids a, b, a, empty, empty give a, b, empty, empty. The
     * nested loop makes this quadratic in the list size.
     */
    private List<HItem> getNonDuplicateHighlights(List<HItem> highlights) {
        List<HItem> nonDuplicateHighlights = new ArrayList<>();
        for (HItem highlight : highlights) {
            boolean isDuplicate = false;
            for (HItem nonDuplicateHighlight : nonDuplicateHighlights) {
                if (!TextUtils.isEmpty(highlight.getHighlightId()) && highlight.getHighlightId().equals(nonDuplicateHighlight.getHighlightId())) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                nonDuplicateHighlights.add(highlight);
            }
        }
        return nonDuplicateHighlights;
    }

    ///////////////////////////////////
    // PRIVATE CLASSES
    ///////////////////////////////////

    class DisplayDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Activity captured by displayData when the task starts; it is the context for every query
         * and adapter the task builds.
         */
        private Activity mContext;

        public DisplayDataTask(Activity context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mContext == null) {
                    throw new Exception("Context is null");
                }
                // Runs off the main thread: reads the selected city id, clears the per-tab lists,
                // then refills only the selected tab's data. Any exception is logged and the lists
                // stay as they were when it happened, so onPostExecute still builds a view from
                // them.
                int selectedCityId = PreferenceHelper.instance(mContext).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
                mTopTenHighlights.clear();
                mParsedHighlightFavorites.clear();
                mParsedCouponFavorites.clear();
                mParsedLocationFavorites.clear();
                switch (mSelectedDisplayOption) {
                    case HIGHLIGHTS:
                        // The highlights tab needs four sets: the top ten, the favorite
                        // highlights, the personal groups and the city manager groups, each read
                        // through the selected city's content URI.
                        mTopTenHighlights = HItem.getTopTen(mContext, HItem.getContentUriByCityId(getActivity(), selectedCityId), HItem.getQualifiedColumnsForList(true));
                        mParsedHighlightFavorites = HItem.getAllFavorites(mContext, true, HItem.getContentUriByCityId(getActivity(), selectedCityId), HItem.getQualifiedColumnsForList(true));
                        mPersonalFavoritesGroups = HFavoritesGroup.getAllPersonal(mContext, HFavoritesGroup.getContentUriByCityId(mContext, selectedCityId), HFavoritesGroup.getQualifiedColumnsForList());
                        mCityManagersFavoritesGroups = HFavoritesGroup.getAllCityManagers(mContext, HFavoritesGroup.getContentUriByCityId(mContext, selectedCityId), HFavoritesGroup.getQualifiedColumnsForList());
                        break;
                    case COUPONS:
                        List<Coupon> coupons = Coupon.getAllFavorites(mContext, true, Coupon.getContentUriByCityId(getActivity(), selectedCityId), Coupon.getQualifiedColumnsForCouponList(true));
                        // Only coupons kept by Coupons.getActiveCoupons are shown, in the list and
                        // on the map alike.
                        mParsedCouponFavorites = Coupons.getActiveCoupons(coupons);
                        break;
                    case LOCATIONS:
                        // Unlike the other tabs, no city content URI is passed for locations; only
                        // the projection is given.
                        mParsedLocationFavorites = FavoriteLocation.getAllActive(mContext, FavoriteLocation.PROJECTION_LIST);
                        // newest first, entries without creation time last
                        Collections.sort(mParsedLocationFavorites, new Comparator<FavoriteLocation>() {
                            public int compare(final FavoriteLocation lhs, final FavoriteLocation rhs) {
                                if (lhs.getTimeCreated() != null && rhs.getTimeCreated() == null) {
                                    return -1;
                                } else if (lhs.getTimeCreated() == null && rhs.getTimeCreated() != null) {
                                    return 1;
                                } else if (lhs.getTimeCreated() != null && rhs.getTimeCreated() != null) {
                                    // With both dates present, comparing rhs to lhs reverses the
                                    // natural order. Example: if lhs was created before rhs, the
                                    // result is positive and lhs moves after rhs.
                                    return rhs.getTimeCreated().compareTo(lhs.getTimeCreated());
                                }
                                return 0;
                            }
                        });
                        break;
                }
            } catch (Exception ex) {
                Utils.doLogException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread and builds the view for the selected tab and mode from
            // whatever doInBackground left in the lists.
            if (mContext == null) {
                return;
            }
            if (mSelectedDisplayList) {
                switch (mSelectedDisplayOption) {
                    case HIGHLIGHTS:
                        // The personal groups adapter comes first, then the billing lookup that
                        // ends in setCityManagersFavoritesList and setHighlightList. Reversing
                        // these calls would make setHighlightList read a null personal adapter.
                        setPersonalFavoritesList(mContext);
                        getCityManagersFavoritesPrices(mContext);
                        break;
                    case COUPONS:
                        mDragSortListView.setSelector(R.drawable.bg_transparent_shape);
                        setCouponsList(mContext);
                        break;
                    case LOCATIONS:
                        setFavoriteLocationsList(mContext);
                        break;
                }
            } else {
                // mMap is used without a null check here, because displayData only starts the task
                // when mMap was non-null.
                mMap.clear();
                mHighlightMarkers.clear();
                mCouponMarkers.clear();
                mLocationMarkers.clear();

                switch (mSelectedDisplayOption) {
                    case HIGHLIGHTS:
                        // Highlight markers come from the highlights inside the personal groups,
                        // not from mParsedHighlightFavorites. A highlight found in several groups
                        // is kept once by getNonDuplicateHighlights.
                        List<HItem> highlights = new ArrayList<>();
                        if (getActivity() != null) {
                            for (HFavoritesGroup group : mPersonalFavoritesGroups) {
                                highlights.addAll(group.getHighlightList(getActivity()));
                            }
                        }
                        List<HItem> nonDuplicateHighlights = getNonDuplicateHighlights(highlights);
                        // HighlightGroupHolder splits the highlights into HItems groups, and each
                        // group becomes one marker.
                        for (HItems highlightsGroup : HighlightGroupHolder.instance().sortHighlights(nonDuplicateHighlights)) {
                            addHighlightMarker(highlightsGroup, true);
                        }
                        // The info window adapter gets the same marker map so it can look up each
                        // marker's group; a new adapter is set on every redraw.
                        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(mContext, mHighlightMarkers, true));
                        break;
                    case COUPONS:
                        // Coupons are grouped into HItems by sortCouponHighlights and recorded in
                        // mCouponMarkers rather than mHighlightMarkers.
                        for (HItems highlightsGroup : HighlightGroupHolder.instance().sortCouponHighlights(mContext, mParsedCouponFavorites)) {
                            addHighlightMarker(highlightsGroup, false);
                        }
                        mMap.setInfoWindowAdapter(new InfoWindowHighlightsAdapter(mContext, mCouponMarkers, false));
                        break;
                    case LOCATIONS:
                        // Locations are grouped by FavoriteLocation.sortFavoriteLocations, and
                        // each group becomes one marker.
                        for (FavoriteLocations locationsGroup : FavoriteLocation.sortFavoriteLocations(mParsedLocationFavorites)) {
                            addFavoriteLocationMarker(locationsGroup);
                        }
                        mMap.setInfoWindowAdapter(new InfoWindowFavoriteLocationsAdapter(mContext, mLocationMarkers));
                        break;
                }

                // zoomMapToLastSavedLocation runs after every map redraw, whichever tab is shown.
                zoomMapToLastSavedLocation(mMap);
            }
        }
    }

    // ----------------------------
    // EVENTS
    // ----------------------------

    private View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each segment sets the tab and checks its radio button, and an unknown view id falls
            // back to highlights. List/map mode and edit mode carry over across tab changes, and
            // displayData reloads the new tab.
            switch (v.getId()) {
                case R.id.controlButton_FavHighlights:
                    mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
                    mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
                    break;

                case R.id.controlButton_FavLocations:
                    mSelectedDisplayOption = FavoriteDisplayOptions.LOCATIONS;
                    mRadioGroupTabs.check(R.id.controlButton_FavLocations);
                    break;
                case R.id.controlButton_FavCoupons:
                    mSelectedDisplayOption = FavoriteDisplayOptions.COUPONS;
                    mRadioGroupTabs.check(R.id.controlButton_FavCoupons);
                    break;
                default:
                    mSelectedDisplayOption = FavoriteDisplayOptions.HIGHLIGHTS;
                    mRadioGroupTabs.check(R.id.controlButton_FavHighlights);
                    break;
            }
            displayData();
        }
    };

    /**
     * The first tap on a marker only opens its info window and consumes the event. A tap while the
     * window is open shows the choice dialog for the marker's highlights or coupons. Location
     * markers return false on that second tap, which leaves the map's default handling.
     */
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (!marker.isInfoWindowShown()) {
                marker.showInfoWindow();
                return true;
            }
            switch (mSelectedDisplayOption) {
                case HIGHLIGHTS:
                    HItems highlights = mHighlightMarkers.get(marker);
                    displayPoiListDialog(highlights, true, mMyLocation, mMultipleHighlightsTitle, false);
                    return true;
                case COUPONS:
                    HItems coupons = mCouponMarkers.get(marker);
                    displayPoiListDialog(coupons, false, mMyLocation, mMultipleCouponsTitle, true);
                    return true;
            }
            return false;
        }
    };

    /**
     * On tablets, highlights and coupons open the details of the marker's first item directly; on
     * phones they open the choice dialog. Location markers always go to
     * displayFavoriteLocationsListDialog.
     */
    private GoogleMap.OnInfoWindowClickListener mOnInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                switch (mSelectedDisplayOption) {
                    case HIGHLIGHTS:
                        HItems highlights = mHighlightMarkers.get(marker);
                        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                            Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(), highlights.getData().get(0).getHighlightId());
                            HighlightDetailsFragment frg = HighlightDetailsFragment.newInstance(highlightUri);
                            replaceFragment(frg, false);
                        } else {
                            displayPoiListDialog(highlights, true, mMyLocation, mMultipleHighlightsTitle, false);
                        }
                        break;
                    case COUPONS:
                        HItems coupons = mCouponMarkers.get(marker);
                        if (getResources().getBoolean(R.bool.tablet_screen_detected)) {
                            // The coupon id is read through the first HItem's embedded coupon,
                            // because coupon markers are stored as HItems groups.
                            Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), coupons.getData().get(0).getCoupon().getCouponId());
                            CouponDetailsFragment frg = CouponDetailsFragment.newInstance(couponUri);
                            replaceFragment(frg, false);
                        } else {
                            displayPoiListDialog(coupons, false, mMyLocation, mMultipleCouponsTitle, true);
                        }
                        break;
                    case LOCATIONS:
                        FavoriteLocations entry = mLocationMarkers.get(marker);
                        displayFavoriteLocationsListDialog(entry, mMyLocation, mMultipleLocationsTitle);
                        break;
                }
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In edit mode, or when the fragment has no activity, item clicks do nothing.
            if (mEditModeEnabled || getActivity() == null) {
                return;
            }
            // Taps on the highlights tab's merged list are told apart by adapter type. Rows that
            // are neither HItem nor HFavoritesGroup, such as headers, do nothing.
            if (parent.getAdapter() instanceof MergeAdapter) {
                Object item = mMergeAdapter.getItem(position);
                if (item instanceof HItem) {
                    HItem highlight = (HItem) item;
                    Uri highlightUri = HItem.getContentUriForHighlightId(getActivity(), highlight.getHighlightId());
                    HighlightDetailsFragment fragment = HighlightDetailsFragment.newInstance(highlightUri);
                    replaceFragment(fragment, false);
                } else if (item instanceof HFavoritesGroup) {
                    HFavoritesGroup group = (HFavoritesGroup) item;
                    // A group without highlights shows an alert instead of opening.
                    if (group.getHighlights().isEmpty()) {
                        DialogUtils.showAlertDialog(getActivity(), mFavoritesNoHighlightsAlertTitle, mFavoritesNoHighlightsAlertMessage, mGeneralCloseText);
                    } else {
                        Uri groupUri = HFavoritesGroup.getDetailsContentUri(getActivity(), group.getId());
                        String token = group.getToken();
                        // openDialog is true only when prices were loaded and have no entry for
                        // this token, and a price is passed only when present and non-empty.
                        // Example: with a map holding only token A, token B gets openDialog true
                        // and an empty price, while token A gets false and its price. A null map
                        // gives false and an empty price for every group.
                        boolean openDialog = mCityManagersFavoritesSkuDetails != null && !mCityManagersFavoritesSkuDetails.containsKey(token);
                        String dialogPrice = openDialog || mCityManagersFavoritesSkuDetails == null || mCityManagersFavoritesSkuDetails.get(token) == null || TextUtils.isEmpty(mCityManagersFavoritesSkuDetails.get(token).getPrice()) ? "" : mCityManagersFavoritesSkuDetails.get(token).getPrice();
                        GroupFavoritesFragment fragment = GroupFavoritesFragment.newInstance(groupUri, openDialog, dialogPrice);
                        replaceFragment(fragment, false);
                    }
                }
                return;
            }

            // The drag-sort list serves locations and coupons, and any tab other than locations is
            // treated as coupons here, so mCouponsListAdapter must be the adapter in use.
            switch (mSelectedDisplayOption) {
                case LOCATIONS:
                    FavoriteLocation favoriteLocation = mLocationsListAdapter.getItem(position);
                    createUpdateFavoriteLocation(favoriteLocation);
                    break;
                default:
                    Coupon coupon = mCouponsListAdapter.getItem(position);
                    Uri couponUri = Coupon.getCouponWithCouponIdUri(getActivity(), coupon.getCouponId());
                    CouponDetailsFragment fragment = CouponDetailsFragment.newInstance(couponUri);
                    replaceFragment(fragment, false);
                    break;
            }
        }
    };

    /**
     * Removing a coupon row sends genericCouponFavoriteRequestor with false for that coupon. The
     * row leaves the adapter on success and on error alike, through removeFavoritFromList.
     */
    private DragSortListView.RemoveListener onRemoveCoupon = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                // The spinner shown here is hidden either by removeFavoritFromList or by the catch
                // below.
                doShowProgressLayout(true);

                final Coupon coupon = mCouponsListAdapter.getItem(which);
                FragmentUtils.genericCouponFavoriteRequestor(getActivity(), coupon.getCouponId(), false, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        removeFavoritFromList(coupon);
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing coupon fav");
                        removeFavoritFromList(coupon);
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
                doShowProgressLayout(false);
            }
        }
    };

    /**
     * Delete button on a favorite highlight row: the view tag carries the row position as text,
     * which Integer.valueOf parses back. A tag that is not a number throws, and the catch hides
     * the spinner.
     */
    private View.OnClickListener mOnDeleteHighlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                doShowProgressLayout(true);

                int position = Integer.valueOf(v.getTag().toString());
                final HItem highlight = mHighlightListAdapter.getItem(position);
                // The highlight's rate is truncated to int by the cast. The local row is removed
                // whatever the request's outcome.
                FragmentUtils.genericHighlightInfoValuesRequestor(getActivity(), highlight.getHighlightId(), false, (int) highlight.getRate(), new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        removeFavoritFromList(highlight);
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing highgliht fav");
                        removeFavoritFromList(highlight);
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
                doShowProgressLayout(false);
            }
        }
    };

    /**
     * Handles the map-type button and the add-location button, told apart by reference.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mImageButtonChangeMapType) {
                try {
                    if (mMap != null) {
                        // The button's selected state flips together with the map type, and a flag
                        // is saved through saveMapTypeInPref. Nothing happens while mMap is null.
                        v.setSelected(!v.isSelected());
                        if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            saveMapTypeInPref(true);
                        } else {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            saveMapTypeInPref(false);
                        }
                    }
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            } else if (v == mButtonAddLocation) {
                // Adding a location requires login; passing null makes
                // createUpdateFavoriteLocation open the editor for a new one.
                if (Utils.isUserLoggedIn(getActivity())) {
                    createUpdateFavoriteLocation(null);
                } else {
                    tryDisplayLoginRequiredDialog();
                }
            }
        }
    };

    /**
     * Deleting a location removes the row at once and then sends the request. The outcome is only
     * logged, so the row stays removed on error too.
     */
    private View.OnClickListener mOnDeleteLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                int position = Integer.valueOf(v.getTag().toString());
                FavoriteLocation location = mLocationsListAdapter.getItem(position);
                mLocationsListAdapter.remove(location);
                FragmentUtils.removeFavoriteLocation(getActivity(), location, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        Utils.doLog(" succcess while removing favorite location ");
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing favorite location ");
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * Deleting a personal group works the same way: the row goes first, the request follows, and
     * its result is only logged.
     */
    private FavoriteGroupsAdapter.OnDeleteClickListener mOnDeleteFavoriteGroupClickListener = new FavoriteGroupsAdapter.OnDeleteClickListener() {
        @Override
        public void onDeleteClick(int position) {
            try {
                if (getActivity() == null) {
                    throw new Exception("Context is null");
                }
                HFavoritesGroup group = mPersonalFavoriteGroupsAdapter.getItem(position);
                mPersonalFavoriteGroupsAdapter.remove(group);
                FragmentUtils.removeFavoritesGroup(getActivity(), group, new GenericResponseListener() {
                    @Override
                    public void onSuccess() {
                        Utils.doLog("success while removing group favorite");
                    }

                    @Override
                    public void onError() {
                        Utils.doLog(" error while removing group favorite");
                    }
                });
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
    };

    /**
     * The create-group field submits only on the keyboard's Done action. Other actions return
     * false so they keep their default handling.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (Utils.isUserLoggedIn(getActivity())) {
                    createGroupFavorites();
                } else {
                    tryDisplayLoginRequiredDialog();
                }
                return true;
            }
            return false;
        }
    };

    // ----------------------------
    // ENUMERATORS
    // ----------------------------

    public enum FavoriteDisplayOptions {
        /**
         * The constant names are stored in fragment arguments and read back with valueOf, so
         * renaming a constant breaks arguments written with the old name.
         */
        HIGHLIGHTS,
        COUPONS,
        LOCATIONS
    }
}
