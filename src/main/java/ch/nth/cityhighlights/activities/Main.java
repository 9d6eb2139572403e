/*
 * Hosts a side menu and a content frame of swappable fragments, and drives the choice and download
 * of a city. onCreate sets up the file downloader, clears shared data, adds the menu fragment and
 * binds DataLoadingService. onPostCreate then shows either the city picker, when no city id is
 * saved, or that city's menu, and starts a localization download that relabels the screens when it
 * lands. Picking a city puts the menu into its loading state and asks the service for that city's
 * data under command 21; the end of that download comes back through an unattached listener
 * fragment and reopens the city.
 */
package ch.nth.cityhighlights.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.fragments.FindMyHighlightsFragment;
import ch.nth.cityhighlights.fragments.MenuFragment;
import ch.nth.cityhighlights.fragments.MenuFragment.MenuItemDisplayOptions;
import ch.nth.cityhighlights.fragments.SelectCityFragmentV2;
import ch.nth.cityhighlights.fragments.SettingsFragment;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class Main extends FragmentActivity {
    /**
     * Command id handed to downloadAllByCities and matched in the relay listener; only messages
     * carrying it reopen the city.
     */
    private static final int CMD_CITY_DATA = 21;
    private MenuFragment mMenuFragment;
    private View mMenuFrame, mProgressLayout;
    private FragmentReplaceListener mReplaceSuccessListener;
    /**
     * Remembers the drawable last set as the home icon, because onOptionsItemSelected picks
     * between back and menu toggle from it.
     */
    private int mHomeIcon;
    private DataLoadingService mDataService;
    /**
     * A city id picked before the service connected; 0 means nothing is pending, so a city id of 0
     * can never be queued.
     */
    private int mPendingCityId;

    // the service reports to fragments only, so an unattached one relays the city download's end
    private final BaseGPSListenerFragment mCityDataListener = new BaseGPSListenerFragment() {
        @Override
        public void onDataServiceMessageReceived(int command, int statusCode) {
            if (command == CMD_CITY_DATA)
                onCityDataLoaded();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the bound service handing out its DataDownloadBinder.
            mDataService = ((DataLoadingService.DataDownloadBinder) service).getService();
            // Registered here rather than in onCreate because the service reference exists only
            // once connected; onDestroy removes it again.
            mDataService.addDataServiceListener(mCityDataListener);
            // Replays a city picked while the binding was still on its way; onCitySelected then
            // clears the pending id, since the service is now set.
            if (mPendingCityId != 0)
                onCitySelected(mPendingCityId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, onCitySelected queues the next city instead of calling a
            // gone service, and onDestroy skips removing the listener.
            mDataService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FileDownloader.setup(this);
        DataHolder.instance().clearVariables();
        mMenuFrame = findViewById(R.id.menu_frame);
        mProgressLayout = findViewById(R.id.progress_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setHomeAsUpIcon(R.drawable.ic_menu_2);
        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any back-stack entry turns the home icon into a back arrow and an empty stack
                // restores the menu icon; for example, one non-menu replace gives a count of 1 and
                // shows the arrow.
                setHomeAsUpIcon(fm.getBackStackEntryCount() > 0 ? R.drawable.ic_action_navigation_back : R.drawable.ic_menu_2);
            }
        });
        // On recreation the fragment manager restores the menu fragment itself, so adding it again
        // would put a second one in the frame.
        if (savedInstanceState == null)
            fm.beginTransaction().add(R.id.menu_frame, new MenuFragment()).commit();
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so cities
        // picked before then wait in mPendingCityId.
        bindService(new Intent(this, DataLoadingService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up by frame id, so it finds either the fragment added in onCreate or the one
        // restored after recreation.
        mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // After recreation the restored fragments already show their screen, so the first-run
        // choice and the localization download are skipped.
        if (savedInstanceState != null)
            return;
        // A stored id of 0 means no city yet: the menu is cut down to the city picker, which opens
        // as a menu screen with an empty back stack.
        if (PreferenceHelper.instance(this).getIntPreference("city_higlihts_shared_preference", "selected.city.id") == 0) {
            mMenuFragment.setMenuDisplayType(MenuItemDisplayOptions.DISPLAY_ONLY_SELECT_CITY);
            mMenuFragment.refreshButtons();
            replaceFragment(SelectCityFragmentV2.newInstance(false), true);
            mMenuFragment.selectCityButton();
        } else {
            // A saved city opens straight away, passing reload false, whereas the end of a city
            // download passes true.
            openCity(false);
        }
        // Started after the first screen is up; the localizations already held are used until the
        // download ends.
        loadLocalization();
    }

    @Override
    protected void onDestroy() {
        if (mDataService != null)
            mDataService.removeDataServiceListener(mCityDataListener);
        unbindService(mConnection);
        super.onDestroy();
    }

    private void loadLocalization() {
        String locale = Utils.getCurrentLocaleStr(this);
        String path = SettingsLoader.getInstance(this).getSettingsValue("translations");
        // Each "%@" in the configured path becomes the current locale code for the first URL and
        // "en" for the second, which getContent tries only if the first fails.
        LocalizationLoader.getInstance(this).getContent(this, path.replace("%@", locale), path.replace("%@", "en"), locale, "en",
                new FetchModelListener() {
                    @Override
                    public void onModelNotAvailable() {
                        Utils.doLog("localization not loaded: " + locale);
                    }

                    @Override
                    public void onModelAvailable(File file) {
                        // The download callback already arrives on the main thread, where
                        // runOnUiThread runs the relabelling at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadTitles();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back from the login screen, the menu shows the signed-in labels
        reloadTitles();
    }

    public void reloadTitles() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only a BaseFragment whose view already exists is relabelled; one without a view has
        // nothing to update yet.
        if (content instanceof BaseFragment && content.getView() != null)
            ((BaseFragment) content).loadViewTitles();
        mMenuFragment.loadViewTitles();
        mMenuFragment.refreshButtons();
        // showCity also reloads the city name, search hint and unused coupon count from storage.
        showCity();
    }

    private void openCity(boolean reload) {
        // Switches the menu to its user-type layout; reload goes on to the menu, true after a city
        // download and false at start.
        mMenuFragment.setMenuDisplayType(MenuItemDisplayOptions.DISPLAY_USER_TYPE_SPECIFIC_MENU);
        mMenuFragment.refreshButtons();
        mMenuFragment.forceDisplayFindMyHighglits(reload);
        showCity();
    }

    private void showCity() {
        City city = City.getCurrentCity(this, City.PROJECTION_CITY_LIST);
        mMenuFragment.setCityName(city);
        // With no current city, setCityName gets null and the search hint is left as it was.
        if (city != null)
            mMenuFragment.displaySearchHintText(city.getName());
        refreshCouponCount();
    }

    public void onCitySelected(int cityId) {
        // The menu stays in this partial loading state until the download's end reaches
        // onCityDataLoaded, which calls openCity(true).
        mMenuFragment.setMenuDisplayType(MenuItemDisplayOptions.DISPLAY_PARTIAL_LOADING_MENU);
        mMenuFragment.refreshButtons();
        // Stored first, so a call made before the service connects is replayed from
        // onServiceConnected; a second pick before then overwrites the first.
        mPendingCityId = cityId;
        if (mDataService != null) {
            mPendingCityId = 0;
            mDataService.downloadAllByCities(cityId, CMD_CITY_DATA);
        }
    }

    public void onCityDataLoaded() {
        openCity(true);
    }

    public void refreshCouponCount() {
        mMenuFragment.setCouponNum(Coupon.getUnusedCount(this));
    }

    public MenuFragment getMenuFragment() {
        return mMenuFragment;
    }

    public void setFragmentReplaceSuccessListener(FragmentReplaceListener listener) {
        mReplaceSuccessListener = listener;
    }

    public void replaceFragment(final Fragment fragment, final boolean fromMenu) {
        // Every replace hides the menu overlay first, even one the Settings screen then cancels.
        mMenuFrame.setVisibility(View.GONE);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // While Settings is downloading, the user is asked first: onContinue does the replace, and
        // onCancel only tells the registered listener, so the current screen stays.
        if (current instanceof SettingsFragment && ((SettingsFragment) current).isDownloadInProgress()) {
            ((SettingsFragment) current).displayDownloadCancel(new FragmentReplaceListener() {
                @Override
                public void onContinue() {
                    doReplaceFragment(fragment, fromMenu);
                }

                @Override
                public void onCancel() {
                    if (mReplaceSuccessListener != null)
                        mReplaceSuccessListener.onCancel();
                }
            });
        } else {
            doReplaceFragment(fragment, fromMenu);
        }
    }

    // a menu screen is a root: the back stack is emptied; content screens stack up
    private void doReplaceFragment(Fragment fragment, boolean fromMenu) {
        FragmentManager fm = getSupportFragmentManager();
        if (fromMenu) {
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setHomeAsUpIcon(R.drawable.ic_menu_2);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, fragment);
        if (!fromMenu)
            transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the replace go through even after the activity state is
        // saved, at the price of that change being missing from the saved state.
        transaction.commitAllowingStateLoss();
        // only a menu replace selects the menu's last clicked button (M:222-237), which may be one that opened nothing
        if (fromMenu && mReplaceSuccessListener != null)
            mReplaceSuccessListener.onContinue();
    }

    /**
     * Posted through runOnUiThread so that callers on other threads can toggle the overlay too.
     */
    public void showProgressLayout(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setHomeAsUpIcon(int drawableRes) {
        mHomeIcon = drawableRes;
        getActionBar().setHomeAsUpIndicator(drawableRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        FragmentManager fm = getSupportFragmentManager();
        // With the back arrow showing, a tap pops one entry; with the menu icon or an empty stack
        // it opens or closes the menu frame.
        if (mHomeIcon == R.drawable.ic_action_navigation_back && fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
        else
            mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only with the menu closed does the system back pop the
        // stack or finish the activity.
        if (mMenuFrame.getVisibility() == View.VISIBLE)
            mMenuFrame.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }
}
