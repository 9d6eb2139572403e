/*
 * Runs the app's slide-out menu: it wires each menu button to open its screen through
 * replaceFragment, and enables or greys out buttons according to the current
 * MenuItemDisplayOptions and whether the user is anonymous. It also runs an in-menu search over
 * the selected city's highlights and coupons, shown in a PinnedHeaderListView in place of the
 * button list. A click stores the pressed button in mButtonToFocus, and the selection highlight
 * moves to it only when the Main activity reports the replace through
 * mFragmentReplaceSuccessListener. DataLoadingService is started and bound in onStart and unbound
 * in onStop, so result clicks can be ignored while city data downloads. The selected button id,
 * city name, coupon count and display option survive recreation through saveState and
 * restoreState.
 */
package ch.nth.cityhighlights.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.adapters.SearchAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.fragments.base.BaseMessageFragment;
import ch.nth.cityhighlights.game.GameIntroFragment;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.Constants.UserTypes;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.MenuButton;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class MenuFragment extends BaseMessageFragment {

	/**
	 * Bundle keys written by saveState and read back by restoreState; each key must match between
	 * the two methods or the value restores as its default.
	 */
	private static final String KEY_NUMBER_OF_COUPONS = "number_of_coupons";

	/**
	 * The Constant KEY_CURRENT_CITY_NAME.
	 */
	private static final String KEY_CURRENT_CITY_NAME = "current_city_name";

	/**
	 * The Constant KEY_SELECTED_VIEW_ID.
	 */
	private static final String KEY_SELECTED_VIEW_ID = "selected_button_id";

	/**
    * The Constant KEY_DISPLAY_OPTION.
    */
	private static final String KEY_DISPLAY_OPTION = "display_option";
	
	/**
	 * Picks which buttons checkEnabledButton makes usable: DISPLAY_ONLY_SELECT_CITY allows
	 * Constants.FirstTimeLoadedMenuItems, DISPLAY_PARTIAL_LOADING_MENU allows
	 * Constants.DataLoadingMenuItems, and DISPLAY_USER_TYPE_SPECIFIC_MENU allows all buttons,
	 * except that anonymous users get only Constants.AllwaysVisibleMenuItems.
	 */
	public enum MenuItemDisplayOptions {
		DISPLAY_ONLY_SELECT_CITY, 
		DISPLAY_USER_TYPE_SPECIFIC_MENU, 
		DISPLAY_PARTIAL_LOADING_MENU;
	}
	
	private static final String TAG = "MenuFragment";

	/** The m my location. */
	private Location mMyLocation;
	
	/** The menu buttons. */
	private Button mButtonCity, mButtonFindHiglight, mButtonPreSentMyHiglight,
			mButtonMyTours, mButtonCoupons, mButtonFavorites, mButtonProfile,
			mButtonSettings, mButtonMeetAndDiscuss, mButtonBlog, mButtonCityManagers, mButtonGame, mButtonMyDiary,
			mButtonCancelSearch, mButtonRemoveAds;

	/** The m edit text search. */
	private EditText mEditTextSearch;

	/** The m linear layout menu. */
	private LinearLayout mLinearLayoutMenu;

	/** The m scroll view menu. */
	private ScrollView mScrollViewMenu;

	/** The m text view menu. */
	private TextView mTextViewMenu, mCouponNum;

	/** The m frame layout search. */
	private FrameLayout mFrameLayoutSearch, mFrameLayoutCouponNum;

	/** The m text view empty search */
	private TextView mTextViewEmpty;

	/** The m list view. */
	private PinnedHeaderListView mListView;

	/**
	 * This listener is called on item click.
	 */
	PinnedHeaderListView.OnItemClickListener mOnItemClickListener = new PinnedHeaderListView.OnItemClickListener() {

		/**
		 * Fired when a list view item is clicked.
		 *
		 * @param parent The AdapterView where the click happened.
		 * @param view The view within the AdapterView that was clicked (this
		 *            will be a view provided by the adapter)
		 * @param section The section header position within the adapter's data
		 *            set
		 * @param position The item position with position header within the
		 *            adapter's data set
		 * @param id The row id of the item that was clicked
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int section,
				int position, long id) {
			// The adapter's items are the HItem and Coupon objects collected by
			// findAndDisplayData, so the two instanceof branches below cover every row it builds.
			Object item = mSearchAdapter.getItem(section, position);
			if (getActivity() != null) {
				// While the bound service reports a city data download, result clicks do nothing,
				// which keeps a detail screen from opening on data that is still being written.
				if (isCityDataInProgress())
					return;

				if (item instanceof HItem) {
					// The detail screen is opened from a content URI built from the id, not from
					// the row object, so it reads current data from the provider.
					Uri contentUri = HItem.getContentUriForHighlightId(getActivity(),
							((HItem) item).getHighlightId());
					replaceFragment(HighlightDetailsFragment.newInstance(contentUri, true), true);
							
				} else if (item instanceof Coupon) {
					Uri contentUri = Coupon.getCouponWithCouponIdUri(getActivity(),
							((Coupon) item).getCouponId());
					replaceFragment(CouponDetailsFragment.newInstance(contentUri, true),
							true);
					
				}
			}
			// This sits outside the activity check, so the keyboard is hidden even when the click
			// was ignored because a download is in progress.
			enableSoftKeyboard(false, getActivity(), mEditTextSearch);
		}

		/**
		 * Fired when a section header list view item is clicked.
		 *
		 * @param parent The AdapterView where the click happened.
		 * @param view The view within the AdapterView that was clicked (this
		 *            will be a view provided by the adapter)
		 * @param section The section header position within the adapter's data
		 *            set
		 * @param id The row id of the item that was clicked
		 */
		@Override
		public void onSectionClick(AdapterView<?> parent, View view,
				int section, long id) {
		}
	};

	/** The m search adapter. */
	private SearchAdapter mSearchAdapter;

	/** The mChoose city string. */
	private String mChooseCity, mMenuSearchInStr, mNOInternetMessage, mCityManagerNotAvailableStr;
	
	/** The m current city name. */
	private String mCurrentCityName;

	/**
	 * Count of unused coupons shown as a badge on the coupons button. It is loaded in
	 * initListeners, set by setCouponNum and forced to 0 by the partial-loading menu;
	 * displayCouponNum shows the badge only when it is above 0.
	 */
	private int mNumberOfCoupons = 0;
	
	/**
	 * View id of the highlighted menu button; 0 means none, and restoreState then skips
	 * re-selecting.
	 */
	private int mSelectedButtonViewId = 0;

	/**
	 * Starts at the partial-loading menu until setMenuDisplayType or restoreState sets another
	 * option.
	 */
	private MenuItemDisplayOptions mSelectedMenuOption = MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU;
	
	/**
	 * Flag used to determin if boundle must be reloaded if already exists.
	 * Force update as user selected the menu
	 */
	private boolean mShoudLoadDataInFindHighlights = false;

	/**
	 * Button waiting to be highlighted. Every click that passes the enabled and focusable checks
	 * sets it, and onContinue applies it once the activity confirms the fragment replace.
	 */
	private View mButtonToFocus = null;
	
	/**
	 * Used to mark the clicked button as selected once the fragment was replaced
	 */
	private FragmentReplaceListener mFragmentReplaceSuccessListener = new FragmentReplaceListener() {

		@Override
		public void onContinue() {
			// Example: tapping Coupons stores that button; when the replace succeeds, every other
			// button is cleared, Coupons is marked selected and its id is kept for saveState.
			if(mButtonToFocus != null) {
				clearSelectedButton();
				mButtonToFocus.setSelected(true);
				mSelectedButtonViewId = mButtonToFocus.getId();
			}
			mButtonToFocus = null;
		}

		// A cancelled replace leaves mButtonToFocus as it is; the next click overwrites it.
		@Override
		public void onCancel() {			
		}
	};

	/**
	 * This field is set to true if service is bound to activity.
	 */
	protected boolean mIsDataServiceBound;
	
	/**
	 * The data downloader service
	 */
	protected DataLoadingService mDataService;
	
	/**
	 * Keeps a reference to the bound service. onServiceDisconnected clears it, so
	 * isCityDataInProgress returns false until the service connects again.
	 */
	private ServiceConnection mDataDownloaderConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIsDataServiceBound = false;
			mDataService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be the DataDownloadBinder from DataLoadingService, or this cast
			// throws.
			mIsDataServiceBound = true;
			DataLoadingService.DataDownloadBinder binder = (DataLoadingService.DataDownloadBinder) service;
			mDataService = binder.getService();
		}
	};

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_left_menu, container,
				false);
		mButtonCancelSearch = (Button) view.findViewById(R.id.button_cancel_search);
		mEditTextSearch = (EditText) view.findViewById(R.id.editText_search);
		mButtonCity = (Button) view
				.findViewById(R.id.slide_menu_curent_city_button);
		mButtonRemoveAds = (Button) view.findViewById(R.id.button_remove_ads);
		mButtonFindHiglight = (Button) view
				.findViewById(R.id.button_find_highlights);
		mButtonPreSentMyHiglight = (Button) view
				.findViewById(R.id.button_present_my_highliht);
		mButtonMyTours = (Button) view.findViewById(R.id.button_my_tours);
		mButtonCoupons = (Button) view.findViewById(R.id.button_coupons);
		mButtonFavorites = (Button) view.findViewById(R.id.button_favorites);
		mButtonProfile = (Button) view.findViewById(R.id.button_profile);
		mButtonSettings = (Button) view.findViewById(R.id.button_settings);
		mButtonMyDiary = (Button) view.findViewById(R.id.button_my_diary);		
		mFrameLayoutCouponNum = (FrameLayout) view.findViewById(R.id.frameLayout_coupon_num);
		mListView = (PinnedHeaderListView) view
				.findViewById(R.id.pinnedHeaderListView_search);
		mTextViewEmpty = (TextView) view
				.findViewById(R.id.textView_search_empty);
		mScrollViewMenu = (ScrollView) view
				.findViewById(R.id.scrollView_menu_container);
		mFrameLayoutSearch = (FrameLayout) view
				.findViewById(R.id.linearLayout_search_container);
		mLinearLayoutMenu = (LinearLayout) view
				.findViewById(R.id.linearLayout_menu_container);
		mButtonMeetAndDiscuss = (Button) view
				.findViewById(R.id.button_meet_and_discuss);
		mButtonBlog = (Button) view.findViewById(R.id.button_blog);
		mTextViewMenu = (TextView) view
				.findViewById(R.id.textView_sectioned_header);
		mButtonCityManagers = (Button) view.findViewById(R.id.button_city_managers);
		mButtonGame = (Button) view.findViewById(R.id.button_game);
		mCouponNum = (TextView) view.findViewById(R.id.textView_coupon_num);
				
		// A boolean resource can turn off the city picker entirely by hiding its button.
		if (!getResources().getBoolean(R.bool.city_screen_enabled))
			mButtonCity.setVisibility(View.GONE);

		// The blog entry is visible only when the loaded settings hold showBlog as true; a missing
		// value counts as false.
		boolean blogVisible = SettingsLoader.getInstance(getActivity())
				.getSettingsBoolean("showBlog", false);
		mButtonBlog.setVisibility(!blogVisible ? View.GONE : View.VISIBLE);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so a purchase or a change of display option or user type made
		// while paused is reflected when the menu returns.
		mButtonRemoveAds.setVisibility(Utils.isPremiumUser() ? View.GONE : View.VISIBLE);
		refreshButtons();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listeners are attached before restoreState; restoreState can call getView() because
		// onCreateView has already run before onActivityCreated.
		initListeners();
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	/**
	 * All steps share one try block, so an exception, such as a ClassCastException when the host
	 * is not Main, is logged and the later steps, including the coupon count load, are skipped.
	 */
	private void initListeners() {

		try {
			mButtonCity.setOnClickListener(mOnClickListener);
			mButtonRemoveAds.setOnClickListener(mOnClickListener);
			mButtonFindHiglight.setOnClickListener(mOnClickListener);
			mButtonPreSentMyHiglight.setOnClickListener(mOnClickListener);
			mButtonMyTours.setOnClickListener(mOnClickListener);
			mButtonCoupons.setOnClickListener(mOnClickListener);
			mButtonFavorites.setOnClickListener(mOnClickListener);
			mButtonProfile.setOnClickListener(mOnClickListener);
			mButtonSettings.setOnClickListener(mOnClickListener);
			mButtonMyDiary.setOnClickListener(mOnClickListener);
			mButtonMeetAndDiscuss.setOnClickListener(mOnClickListener);
			mButtonBlog.setOnClickListener(mOnClickListener);
			mButtonCityManagers.setOnClickListener(mOnClickListener);
			mButtonGame.setOnClickListener(mOnClickListener);
			mButtonCancelSearch.setOnClickListener(mOnClickListener);
			mEditTextSearch.setOnClickListener(mOnClickListener);
			mEditTextSearch.addTextChangedListener(mTextWatcher);
			// When the field loses focus with results on screen, the results stay and only the
			// keyboard is hidden. When the cancel button shows but there are no results, or the
			// search is not shown at all, the search is cancelled and the field is reset.
			mEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						boolean isSearchDisplayed = mButtonCancelSearch.getVisibility() == View.VISIBLE;
						if(isSearchDisplayed) {
							if(mSearchAdapter == null || mSearchAdapter.getCount() == 0)
								simulateCancelSearch();
							else
								hideSoftKeyboard(v);
						}
						else {
							simulateCancelSearch();
						}
					}
				}
			});

			((Main) getActivity())
					.setFragmentReplaceSuccessListener(mFragmentReplaceSuccessListener);
			// The count is only stored here; the badge changes when displayCouponNum runs next,
			// for example from clearSelectedButton or restoreState.
			mNumberOfCoupons = Coupon.getUnusedCount(getActivity());
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Forces to display the find highlights view.
	 *
	 * @param shouldForce the flag that determines if data must be loaded if
	 *            fragment exists or not
	 */
	public void forceDisplayFindMyHighglits(boolean shouldForce) {
		// The flag is read and reset by the find-highlights branch of the click handler, so it
		// affects this one click. If that button is disabled or not focusable, the handler returns
		// first and the flag stays set for a later click.
		mShoudLoadDataInFindHighlights = shouldForce;
		mOnClickListener.onClick(mButtonFindHiglight);
	}

	@Override
	public void loadViewTitles() {
		// Every title comes from the localization plist; when it has not loaded, no title is
		// changed and the cached strings stay as they were.
		NSDictionary localizations = LocalizationLoader.getInstance(
				getActivity()).getLocalizations();
		if (localizations != null) {
			setTitleToView(
					mButtonRemoveAds,
					PlistParser.getStringProperty(localizations,
							"settings.button.buy.premium"));
			setTitleToView(
					mButtonFindHiglight,
					PlistParser.getStringProperty(localizations,
							"Menu.FindHighlights"));
			setTitleToView(
					mButtonPreSentMyHiglight,
					PlistParser.getStringProperty(localizations,
							"Menu.PresentMyHighlight"));
			setTitleToView(mButtonMyTours,
					PlistParser.getStringProperty(localizations, "Menu.MyTours"));
			setTitleToView(mButtonCoupons,
					PlistParser.getStringProperty(localizations, "Menu.Coupons"));
			setTitleToView(mButtonFavorites,
					PlistParser.getStringProperty(localizations, "Menu.Favorites"));
			setTitleToView(mButtonSettings,
					PlistParser.getStringProperty(localizations, "Menu.Settings"));
			setTitleToView(
					mButtonMeetAndDiscuss,
					PlistParser.getStringProperty(localizations,
							"Menu.MeetAndDiscuss"));
			setTitleToView(mButtonBlog,
					PlistParser.getStringProperty(localizations, "Menu.Blog"));
			setTitleToView(mButtonMyDiary,
					PlistParser.getStringProperty(localizations, "Menu.Diary"));
			setTitleToView(
					mTextViewMenu,
					PlistParser.getStringProperty(localizations,
							"Menu.HeaderTitle.Menu"));
			setTitleToView(mButtonCityManagers, PlistParser.getStringProperty(localizations, "Menu.CityManagers"));
			setTitleToView(mTextViewEmpty,PlistParser.getStringProperty(localizations,
					"Search.Results.NoResults"));			
			setTitleToView(mButtonGame,PlistParser.getStringProperty(localizations,
					"Menu.Game"));
			setTitleToView(mButtonCancelSearch, PlistParser.getStringProperty(localizations,
					"cancel"));

			// Kept in a field because setCityName and restoreState fall back to it when no city
			// name is known.
			mChooseCity = PlistParser.getStringProperty(localizations,
					"Menu.ChooseCity");
			setTitleToView(mButtonCity, mChooseCity);
			mMenuSearchInStr = PlistParser.getStringProperty(localizations, "Menu.SearchIn");
			mNOInternetMessage = PlistParser.getStringProperty(localizations, "Aler.InternetUnavailable");
			mCityManagerNotAvailableStr = PlistParser.getStringProperty(localizations, "Menu.CityManager.NotAvailable");
			// Defaults to false, so if the user lookup throws, the profile button shows the log-in
			// title.
			boolean isLoggedIn = false;
			try {
				isLoggedIn = !User
						.getUser(getActivity())
						.getUserType()
						.equalsIgnoreCase(
								UserTypes.ANONYMOUS.name());
			} catch (Exception e) {
				Utils.doLogException(e);
			}
			setTitleToView(
					mButtonProfile,
					isLoggedIn ? PlistParser.getStringProperty(localizations,
							"Menu.Profile") : PlistParser.getStringProperty(
							localizations, "Settings.LogIn"));
		}
	}

	/**
	 * Select city button.
	 */
	public void selectCityButton() {
		// Only moves the highlight; no fragment is replaced. selectFindMyHighlightsButton below
		// works the same way.
		clearSelectedButton();
		mButtonCity.setSelected(true);
		mSelectedButtonViewId = mButtonCity.getId();
	}

	/**
	 * Select find my highlights button.
	 */
	public void selectFindMyHighlightsButton() {
		clearSelectedButton();
		mButtonFindHiglight.setSelected(true);
		mSelectedButtonViewId = mButtonFindHiglight.getId();
	}

	/**
	 * Sets the coupon num.
	 *
	 * @param couponNum the coupon number
	 */
	public void setCouponNum(int couponNum) {
		mNumberOfCoupons = couponNum;
		
		displayCouponNum();				
	}
	
	/**
	 * Non-anonymous users always qualify to see the badge. Anonymous users qualify only when the
	 * coupons button id is in Constants.AllwaysVisibleMenuItems. Example: 3 coupons for an
	 * anonymous user whose coupons item is not always visible gives a hidden badge; 0 coupons
	 * hides it for everyone. The number is written even when the badge is hidden.
	 */
	private void displayCouponNum() {
		boolean allowUserSeeCoupons = true;
		
		try {
			// anonymous user sees the coupon count only if the coupons item is always visible
			if (User.getUser(getActivity()).getUserType().equalsIgnoreCase(UserTypes.ANONYMOUS.name())) { 
				allowUserSeeCoupons = Constants.AllwaysVisibleMenuItems.contains(mButtonCoupons.getId());				
			} 
			
			Utils.doLog("trying to set coupons num: " + mNumberOfCoupons + ", displayed: " + allowUserSeeCoupons);
			mCouponNum.setText(Integer.toString(mNumberOfCoupons));
			mFrameLayoutCouponNum.setVisibility(mNumberOfCoupons > 0 && allowUserSeeCoupons ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Utils.doLogException(e);
		}	
	}

	/**
	 * Sets the city name.
	 *
	 * @param city the city object
	 */
	public void setCityName(City city) {
		// A null city or one with an empty name keeps the previous name. The button shows
		// mChooseCity only while no name has ever been set.
		if (city != null
				&& !TextUtils.isEmpty(city.getName())) {
			mCurrentCityName = city.getName();
		}
		mButtonCity
				.setText(!TextUtils.isEmpty(mCurrentCityName) ? mCurrentCityName
						: mChooseCity);
	}

	/** {@inheritDoc} */
	@Override
	public void onMessage(String message) {
		// The search is posted to the handler, so the layout toggle below takes effect before the
		// query runs.
		findAndDisplayData(message);
		toggleDisplaySearchLayout(message.length() > 0);
	}

	/**
	 * Toggle display search layout
	 * @param visible
	 */
	public void toggleDisplaySearchLayout(boolean visible) {		
		// Search results and the button list replace each other in the same space; hiding the
		// results also detaches the adapter.
		mScrollViewMenu.setVisibility(visible ? View.GONE : View.VISIBLE);
		mFrameLayoutSearch.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if(!visible) {
			mListView.setAdapter(null);
		}
	}

	/**
	 * Find and display data in list.
	 *
	 * @param message The message to find in our DB
	 */
	private void findAndDisplayData(final String message) {
		// The Handler uses the calling thread's looper, so the query runs later on that same
		// thread, which is the UI thread when it comes from the text watcher.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (getActivity() == null)
						throw new Exception("Context is null");

					// Lowercased with a fixed locale, so the case folding does not depend on the
					// device language.
					String searchStr = message.toLowerCase(Locale.US);

				    List<Object> searchItemsList = new ArrayList<Object>();
				    // Both queries are limited to the city id stored in shared preferences under
				    // these keys.
				    int selectedCityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
				    
					// Highlights are added before coupons, so the mixed list given to
					// SearchAdapter holds HItem objects first and Coupon objects after them.
					searchItemsList.addAll(HItem.getAllByTitle(getActivity(), searchStr, 
							HItem.getContentUriByCityId(getActivity(), selectedCityId), 
							HItem.getQualifiedColumnsForList(true)));
					searchItemsList.addAll(Coupon.getAllByTitle(getActivity(), searchStr, 
							Coupon.getContentUriByCityId(getActivity(), selectedCityId), Coupon.getQualifiedColumnsForCouponList(true)));
					
					// A newer GPS fix replaces the cached location; without one, the location from
					// onLocationFound, possibly null, is given to the adapter.
					LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		    		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		    		if(location != null)
		    			mMyLocation = location;

					mSearchAdapter = new SearchAdapter(getActivity(),
							mMyLocation, searchItemsList);
					mListView.setAdapter(mSearchAdapter);
					mListView.setOnItemClickListener(mOnItemClickListener);

					mTextViewEmpty.setVisibility(mSearchAdapter.getCount() == 0 ? View.VISIBLE
							: View.GONE);
				} catch (Exception e) {
					Utils.doLogException(e);
				}
			}
		});
	}

	/**
	 * Clear only selected button.
	 */
	private void clearSelectedButton() {
		// Only direct Button children of the menu container are cleared; the coupons button is
		// cleared separately, and the badge is then redrawn.
		for (int index = 0; index < mLinearLayoutMenu.getChildCount(); index++) {
			View view = mLinearLayoutMenu.getChildAt(index);
			if (view instanceof Button) {
				((Button) view).setSelected(false);
			}
		}
		mButtonCoupons.setSelected(false);
		displayCouponNum();
	}

	/**
	 * Try display meet and discuss.
	 */
	private void tryDisplayMeetAndDiscuss() {
		try {
			if (getActivity() == null)
				throw new Exception("Context is null");

			User user = User.getUser(getActivity());
			if (user != null) {
				// The locale string plus a slash replaces the %LANG%/ placeholder, so a settings
				// URL ending in /%LANG%/page with locale de becomes /de/page. A missing setting
				// makes replace throw, which is caught below.
				String locale = Utils.getCurrentLocaleStr(getActivity()) + "/";
				SettingsLoader settingsLoader = SettingsLoader
						.getInstance(getActivity());
				String url =settingsLoader
								.getSettingsValue("meetAndDiscussUrl")
								.replace("%LANG%/", locale);
				ArrayList<String> headerKeysList = new ArrayList<String>();
				ArrayList<String> headerValuesList = new ArrayList<String>();
				// The session header is sent only for non-anonymous users; the country and city id
				// headers are always sent.
				if (!user.getUserType().equalsIgnoreCase(
						Constants.AnonymousUser)) {
					headerKeysList.add("X-sessionId");
					headerValuesList.add(user.getSessionId());
				}
				headerKeysList.add("X-ChCountryId");
				headerValuesList.add(String.valueOf(Country.get(getActivity(),
						Country.getContentUri(getActivity()), Country.PROJECTION_COUNTRY_LIST)
						.getCountryId()));
				headerKeysList.add("X-ChCityId");
				headerValuesList.add(String.valueOf(City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST).getCityId()));

				replaceFragment(MeetAndDiscussFragment.newInstance(url,
						headerKeysList, headerValuesList));
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
	
	/**
	 * Opens the blog only when a current city exists and both the locale string and the city's
	 * English name are non-empty; otherwise nothing happens. The {language} and {city}
	 * placeholders are filled in, with the city name lowercased, so a city named Bern becomes bern
	 * in the URL.
	 */
	private void tryDisplayBlog() {
		try {
			if (getActivity() == null)
				throw new Exception("Context is null");
			
			User user = User.getUser(getActivity());
			City city = City.getCurrentCity(getActivity(), City.PROJECTION_ALL_DATA);
			if (user != null && city != null) {
				String language = Utils.getCurrentLocaleStr(getActivity());
				String englishName = city.getNameEn();
				
				if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(englishName)) {
					String url = SettingsLoader.getInstance(getActivity())
									.getSettingsValue("blogUrl")
									.replace("{language}", language)
									.replace("{city}", englishName.toLowerCase(Locale.ENGLISH));
					ArrayList<String> headerKeysList = new ArrayList<String>();
					ArrayList<String> headerValuesList = new ArrayList<String>();
					if (!user.getUserType().equalsIgnoreCase(Constants.AnonymousUser)) {
						headerKeysList.add("X-sessionId");
						headerValuesList.add(user.getSessionId());
					}
					headerKeysList.add("X-ChCountryId");
					headerValuesList.add(String.valueOf(Country.get(getActivity(), Country.getContentUri(getActivity()),
							Country.PROJECTION_COUNTRY_LIST).getCountryId()));
					headerKeysList.add("X-ChCityId");
					// The current city is read again here with the city-list projection to get its
					// id for the header.
					headerValuesList.add(String.valueOf(City.getCurrentCity(getActivity(), City.PROJECTION_CITY_LIST)
							.getCityId()));						
					replaceFragment(BlogFragment.newInstance(url, headerKeysList, headerValuesList));
				}
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Anonymous users get a login confirmation dialog instead of the profile screen.
	 */
	private void tryDisplayProfileFragment() {
		try {
			if (getActivity() == null)
				throw new Exception("Context is null");

			User user = User.getUser(getActivity());
			if (user != null) {
				if (user.getUserType().equalsIgnoreCase(UserTypes.ANONYMOUS.name())) {
					FragmentUtils.displayLoginConfirmationDialog(getActivity());
				} else {
					replaceFragment(ProfileFragment.newInstance());
				}
			}
		} catch (Exception e) {
			Utils.doLogException(e);
		}
	}
		
	/**
	 * On click listener of the menu buttons and the search field.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Disabled buttons, set in checkEnabledButton, ignore clicks entirely.
			if (!view.isEnabled())
				return;

			// An enabled but unfocusable button is one that is visible in the menu but not usable
			// by this user. Example: in the user-specific menu, an anonymous user tapping a button
			// outside AllwaysVisibleMenuItems gets the login-required dialog instead of the
			// screen.
			if(!view.isFocusable()) {
				tryDisplayLoginRequiredDialog();
				return;				
			}
			
			// Set before dispatching; it only takes effect if a branch leads to a successful
			// replace reported through onContinue.
			mButtonToFocus = view;
			if (view == mButtonCity) {
				replaceFragment(SelectCityFragmentV2.newInstance(false));
			}
							
			else if (view == mButtonFindHiglight) {
				replaceFragment(FindMyHighlightsFragment.newInstance(mShoudLoadDataInFindHighlights));
				mShoudLoadDataInFindHighlights = false;
			}

			else if (view == mButtonRemoveAds) {				
				if(getActivity() != null) {					
					BillingManager.startBuyPremiumFlow(getActivity());					
				}
			}
			
			else if (view == mButtonPreSentMyHiglight) {
				// Presenting a highlight needs a network connection; without one only a toast is
				// shown and no fragment is replaced.
				if(!Utils.hasActiveNetworkConnection(getActivity())) {
					Utils.doToast(getActivity(), mNOInternetMessage);
					return;
				}
				replaceFragment(EditHighlight.newInstance());
			}

			else if (view == mButtonMyTours) {
				replaceFragment(MyToursList.newInstance());
			}

			else if (view == mButtonCoupons) {
				replaceFragment(CouponListFragment.newInstance());
			}

			else if (view == mButtonFavorites) {
				replaceFragment(FavoritesFragment.newInstance());
			}
			
			else if (view == mButtonProfile) {
				tryDisplayProfileFragment();
			}
			
			else if (view == mButtonSettings) {
				replaceFragment(SettingsFragment.newInstance());				
			}

			else if (view == mButtonMyDiary) {
				replaceFragment(MyTravelDiary.newInstance());				
			}

			else if (view == mButtonMeetAndDiscuss) {
				tryDisplayMeetAndDiscuss();
			}

			else if (view == mButtonBlog) {
				tryDisplayBlog();
			}
			
			else if (view == mButtonCityManagers) {
				tryDisplayCityManagerDetails();
			}
			
			else if (view == mButtonGame) {			
				replaceFragment(GameIntroFragment.newInstance());
			}
			
			else if(view == mButtonCancelSearch) {
				simulateCancelSearch();
				mEditTextSearch.setText("");
			}
			
			else if (view == mEditTextSearch) {
				// Tapping the search field while the menu is shown opens the search layout and the
				// keyboard.
				displaySearchResultsFragment(true);
			}
		}
	};
		
	/**
	 * Try display city manager details.
	 */
	private void tryDisplayCityManagerDetails() {
		// The lookup is deferred by 1 ms until after the click finishes, and the activity is
		// checked again because the fragment may have detached in between. A toast is shown when
		// the current city has no manager.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(getActivity() == null)
					return;
					
				CityManager cityManager = CityManager.getCurrentCityManager(getActivity(), CityManager.PROJECTION_ALL_DATA);
				if(cityManager != null) {
					Uri contentUri = CityManager.getContentUriByCityManagerId(getActivity(), cityManager.getId());					
					replaceFragment(CityManagerDetailsFragment.newInstance(contentUri));
				}
				else {
					Utils.doToast(getActivity(), mCityManagerNotAvailableStr);
				}
			}
		}, 1);
	}

	/**
	 * Saves the selected button id, city name, coupon count and display option.
	 *
	 * @param outState the out state
	 */
	private void saveState(Bundle outState) {
		// Writes exactly the four values restoreState reads back.
		if(outState == null)
			return;

		outState.putInt(KEY_SELECTED_VIEW_ID, mSelectedButtonViewId);
		outState.putString(KEY_CURRENT_CITY_NAME, mCurrentCityName);
		outState.putInt(KEY_NUMBER_OF_COUPONS, mNumberOfCoupons);
		outState.putSerializable(KEY_DISPLAY_OPTION, mSelectedMenuOption);
	}

	/**
	 * Restore the selected button.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	private void restoreState(final Bundle savedInstanceState) {
		// The order matters inside the single try: if finding the saved button fails, the later
		// steps are skipped and the display option keeps its default. getView() must already
		// exist, which holds when called from onActivityCreated.
		if(savedInstanceState == null)
			return;
		
		try {
			mSelectedButtonViewId = savedInstanceState.getInt(KEY_SELECTED_VIEW_ID);
			mCurrentCityName = savedInstanceState.getString(KEY_CURRENT_CITY_NAME);
			mNumberOfCoupons = savedInstanceState.getInt(KEY_NUMBER_OF_COUPONS);

			if(mSelectedButtonViewId != 0)
				getView().findViewById(mSelectedButtonViewId).setSelected(true);

			mButtonCity.setText(!TextUtils.isEmpty(mCurrentCityName) ? mCurrentCityName
					: mChooseCity);
			displayCouponNum();
			
			mSelectedMenuOption = (MenuItemDisplayOptions) savedInstanceState.getSerializable(KEY_DISPLAY_OPTION);
		}
		catch(Exception e) {
			Utils.doLogException(e);
		}
	}

	/**
	 * Only stores the option, and for the partial-loading menu also clears the coupon badge; the
	 * buttons change when refreshButtons runs.
	 */
	public void setMenuDisplayType(MenuItemDisplayOptions selectedOption) {
		mSelectedMenuOption = selectedOption;
		
		if(selectedOption == MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU) {
			mNumberOfCoupons = 0;
			displayCouponNum();
		}
	}
	
	public void refreshButtons() {
		// The color state list comes from the menu item selector resource and is applied to usable
		// buttons; the parser is closed in finally even when parsing fails.
		XmlResourceParser xrp = getResources().getXml(R.drawable.bg_slide_menu_item);
		ColorStateList csl = null;
		try {
			csl = ColorStateList.createFromXml(getResources(), xrp);
			for (int index = 0; index < mLinearLayoutMenu.getChildCount(); index++) {
				View view = mLinearLayoutMenu.getChildAt(index);
				if (view instanceof MenuButton) {
					checkEnabledButton((MenuButton) view, csl);
				}				
			}
			// The coupons button is refreshed separately, and the cast requires it to be a
			// MenuButton.
			checkEnabledButton((MenuButton)mButtonCoupons, csl);
		}
		catch (Exception e) {
			Utils.doLogException(e);
		}
		finally {
			xrp.close();
		}
	}

	
	/**
	 * The first two options set all three flags together, so a button outside the allowed list is
	 * greyed out and disabled, and its clicks are ignored. The user-specific menu keeps buttons
	 * enabled and only marks them undisplayable for anonymous users, so their clicks reach the
	 * login-required dialog.
	 */
	private void checkEnabledButton(MenuButton button, ColorStateList csl) {
		boolean canSelectButton = true, shouldDisplayButton = true, shouldEnableButton = true;
		
		User user = User.getUser(getActivity());
		
		switch(mSelectedMenuOption) {
		
		// 1. Only the first time loaded items are editable
		case DISPLAY_ONLY_SELECT_CITY:
			shouldDisplayButton = shouldEnableButton = canSelectButton = Constants.FirstTimeLoadedMenuItems.contains(button.getId());
			break;
		
		// 2. Following items are availble after partial loading
		case DISPLAY_PARTIAL_LOADING_MENU:
			shouldDisplayButton = shouldEnableButton = canSelectButton = Constants.DataLoadingMenuItems.contains(button.getId());						
			break;

		// 3. Anonymous user has some items disabled
		default:			
			// anonymous user can use only the always visible items
			if (user.getUserType().equalsIgnoreCase(UserTypes.ANONYMOUS.name())) {
				shouldDisplayButton = Constants.AllwaysVisibleMenuItems.contains(button.getId());			
			}						
			break;
		}
		
		// enable according to settings
		if(shouldDisplayButton && canSelectButton) {
			button.setTextColor(csl);
			button.setTemporaryDisabled(false);
		} else {
			button.setTemporaryDisabled(true);
			button.setTextColor(getResources().getColor(R.color.slide_menu_item_text_disabled));
		}
		// Focusability marks a button as usable, and the click handler reads it to choose between
		// opening the screen and showing the login dialog.
		button.setFocusable(shouldDisplayButton && canSelectButton); // only available to select
		button.setEnabled(shouldEnableButton); // only enabled										
	}

	/** {@inheritDoc} */
	@Override
	protected void onLocationFound(Location location) {
		// Keeps the location for the next search and passes it to the current adapter, if any.
		mMyLocation = location;
		if (mSearchAdapter != null)
			mSearchAdapter.setLocation(location);
	}
	
	/**
	 * Only anonymous users get the dialog; other users tapping an unfocusable button see nothing
	 * happen.
	 */
	private void tryDisplayLoginRequiredDialog() {
		try {
			User user = User.getUser(getActivity());
			if (user.getUserType().equalsIgnoreCase(UserTypes.ANONYMOUS.name())) {
				FragmentUtils.displayLoginRequiredDialog(getActivity());
			}
		}
		catch(Exception e) {
			Utils.doLogException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStart() {
		super.onStart();
				
		try {
			// The service is started as well as bound, so it keeps running after unbind in onStop.
			// The flag is set from the bind itself, so onStop unbinds even before the connection
			// arrives.
			getActivity().startService(new Intent(getActivity(), DataLoadingService.class));
			mIsDataServiceBound = getActivity().bindService(new Intent(getActivity(),	DataLoadingService.class), mDataDownloaderConnection, Context.BIND_AUTO_CREATE);
			// Skipped along with the bind if startService throws.
			initLocationManagerListener();
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			// Unbinds only when bindService returned true, so a failed bind is never unbound.
			if(mIsDataServiceBound)
				getActivity().unbindService(mDataDownloaderConnection);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private boolean isCityDataInProgress() {
		// Returns false until the service connects, so result clicks work before the connection
		// arrives.
		return mDataService != null && mDataService.isDownloadCityDataInProgress();
	}
	
	/**
	 * Used to cancel the search
	 */
	private void simulateCancelSearch() {
		// The watcher is removed while the text is cleared; otherwise the empty text would call
		// onTextChanged, which calls this method again.
		mEditTextSearch.removeTextChangedListener(mTextWatcher);
		mEditTextSearch.setText("");
		mEditTextSearch.addTextChangedListener(mTextWatcher);
		displaySearchResultsFragment(false);
		
		enableSoftKeyboard(false, getActivity(), mEditTextSearch);
	}
	
	/**
	 * The field stays focusable but takes focus on touch only while the search is shown, so while
	 * hidden the first tap reaches the click listener that opens the search.
	 */
	private void displaySearchResultsFragment(boolean display) {
		toggleDisplaySearchLayout(display);
		mButtonCancelSearch.setVisibility(display ? View.VISIBLE: View.GONE);
		mEditTextSearch.setFocusable(true);
		mEditTextSearch.setFocusableInTouchMode(display);		
		if(display) {
			mEditTextSearch.requestFocus();
		}
		
		enableSoftKeyboard(display, getActivity(), mEditTextSearch);		
	}	
	
	/**
	 * Non-empty text runs the search; clearing the text by hand cancels it and restores the menu.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Utils.doLog("on text changes " + s.toString());
			if(s.length() > 0) {
				onMessage(s.toString());
			}
			else {
				simulateCancelSearch();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * Posted so it runs after pending focus changes. Showing uses a forced toggle, and hiding uses
	 * the given view's window token; a null activity does nothing.
	 */
	public void enableSoftKeyboard(final boolean enable, final FragmentActivity activity, final View view) {
		if(activity == null)
			return;
		
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
				if(enable) {
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				else {								
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);						
				}	
			}
		});
	}
	
	/**
	 * Sets the hint of the search text view
	 */
	public void displaySearchHintText(String hintSearchIn) {
		try {
			// Builds the hint from the localized prefix and the given text, so Search in with Bern
			// gives Search in Bern....
			mEditTextSearch.setHint(mMenuSearchInStr + " " + hintSearchIn + "...");
		}
		catch(Exception ex) {
			Utils.doLogException(ex);
		}
	}
	
	
}
