/*
 * Runs the settings screen. Each button feeds one shared click listener, which starts invitations,
 * sharing, login or logout, premium purchase, offline download, cache clearing, sync, rating,
 * language choice, the tutorial or purchase restore. Both the offline download and the sync start
 * through the base class's mDataService. The bound AllDataService reports steps to
 * mAllDataListener, and service messages arrive in onDataServiceMessageReceived; these drive the
 * progress bar and percentage label until checkIfDownloadIsComplete ends the run. The flags
 * mIsDownloadInProgress, mSyncDataStarted and mDownloadedAllData carry that state between the
 * click handlers, the service callbacks and the lifecycle methods.
 */
package ch.nth.cityhighlights.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.activities.TutorialActivity;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.billing.BillingManager;
import ch.nth.cityhighlights.billing.RefreshPurchaseCallback;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.listeners.FragmentReplaceListener;
import ch.nth.cityhighlights.listeners.GenericStepListener;
import ch.nth.cityhighlights.models.DataHolder;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.service.AllDataService;
import ch.nth.cityhighlights.util.Constants;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.SpanBuilder;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import ch.nth.cityhighlights.views.AppRater;

import com.dd.plist.NSDictionary;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.Locale;

/**
 * The fragment binds AllDataService between onStart and onStop. Views exist only from onCreateView
 * onward, so every view helper checks for null or runs after that point.
 */
public class SettingsFragment extends BaseGPSListenerFragment {
    /**
     * Argument key read in onCreate. When true, the action bar shows a back arrow instead of the
     * menu icon.
     */
    public static final String KEY_WITH_BACKSTACK = "KEY_WITH_BACKSTACK";
    private static final String TAG = "SettingsFragment";


    private Button mButtonShare;
    private Button mButtonRate;
    private Button mButtonFindAndInvite;
    private Button mButtonLogOut;
    private Button mButtonRemoveAds;
    private Button mButtonDownloadForOffline;
    private Button mButtonClearCache;
    private Button mButtonSync;

    /**
     * Set from the return value of bindService and from the connection callbacks. onStop unbinds
     * only while this is true and then clears it.
     */
    boolean mBoundAllDataService = false;
    private TextView mTextViewAccount;
    private TextView mTextViewPurchases;
    private ProgressBar mProgressBar;
    private TextView mTextViewProgressStatus;
    private TextView mTextViewSettingsDisclaimer;
    private Button mSwitchLanguageButton;
    private String mLanguage;
    private String mCancelDownloadDataStr;
    private String mDownloadDataStr;
    private String mLanguageAlert;
    private String mCancelStr;
    private String mOKstr;
    private String mUpdateDataCancelAlert;
    private String mNOInternetMessage;
    private AllDataService mAllDataService;
    private ScrollView mScrollView;
    private Button mSwitchTutorialButton;
    /**
     * True from syncData until a command 2 message or cancelDownloadAllData. While it is set,
     * onDataServiceMessageReceived handles every message on the sync path only.
     */
    private boolean mSyncDataStarted = false;
    private String mSyncSuccessMessage;
    private LinearLayout mLinearLayoutProgressContainer;

    /**
     * Sets no arguments, so displayBackButton stays false and the menu icon is shown.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        fragment.backstackRemove();
        return fragment;
    }

    /**
     * Stores withBackstack under KEY_WITH_BACKSTACK for onCreate to read back.
     */
    public static SettingsFragment newInstance(boolean withBackstack) {
        Bundle args = new Bundle();

        args.putBoolean(KEY_WITH_BACKSTACK, withBackstack);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        fragment.backstackRemove();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.sendGAScreenView(getActivity(), "Settings");
        Bundle args = getArguments();
        if (args != null) {
            // When the key is missing from the bundle, the back arrow stays off.
            displayBackButton = args.getBoolean(KEY_WITH_BACKSTACK, false);
        }
    }

    @Override
    public void loadViewTitles() {
        // If no localizations are loaded, the whole block is skipped. In that case no caption or
        // dialog string is assigned, and each string field keeps its previous value, which is null
        // on the first load.
        NSDictionary localizations = LocalizationLoader.getInstance(getActivity()).getLocalizations();
        if (localizations != null) {
            setTitleToView(mButtonFindAndInvite, PlistParser.getStringProperty(localizations, "Settings.FindInvite"));
            setTitleToView(mButtonShare, PlistParser.getStringProperty(localizations, "Settings.ShareSettings"));
            setTitleToView(mButtonRemoveAds, PlistParser.getStringProperty(localizations, "settings.button.buy.premium"));

            // Kept in a field because toggleDownloadForOfflineButtonCaption swaps between this
            // text and mCancelDownloadDataStr later.
            mDownloadDataStr = PlistParser.getStringProperty(localizations, "Settings.UpdateData");
            setButtonDownloadForOfflineText(mDownloadDataStr);

            setTitleToView(mButtonClearCache, PlistParser.getStringProperty(localizations, "Settings.ClearCache"));
            setTitleToView(mTextViewPurchases, PlistParser.getStringProperty(localizations, "Settings.Purchases"));
            setTitleToView(mRestorePurchasesButton, PlistParser.getStringProperty(localizations, "Settings.RestorePurchases"));
            setTitleToView(mTextViewAccount, PlistParser.getStringProperty(localizations, "Settings.Account"));
            setTitleToView(mTextViewSettingsDisclaimer, PlistParser.getStringProperty(localizations, "DownloadForOffline"));
            setTitleToView(mButtonSync, PlistParser.getStringProperty(localizations, "settings.sync"));
            setTitleToView(mButtonRate, PlistParser.getStringProperty(localizations, "Settings.AppRate"));
            mLanguage = PlistParser.getStringProperty(localizations, "Settings.Language");
            setTitleToView(mSwitchLanguageButton, mLanguage);
            mCancelDownloadDataStr = PlistParser.getStringProperty(localizations, "Settings.CancelDataDownload");
            mLanguageAlert = PlistParser.getStringProperty(localizations, "Settings.Language.Alert");
            mCancelStr = PlistParser.getStringProperty(localizations, "General.Cancel");
            mOKstr = PlistParser.getStringProperty(localizations, "ok");
            mUpdateDataCancelAlert = PlistParser.getStringProperty(localizations, "Settings.UpdateData.CancelAlert");
            String settingsTitle = PlistParser.getStringProperty(localizations, "Settings.Title");
            createCustomActionBar(settingsTitle, true);
            mNOInternetMessage = PlistParser.getStringProperty(localizations, "Aler.InternetUnavailable");
            mSyncSuccessMessage = PlistParser.getStringProperty(localizations, "settings.sync.download.success.alert.message");
            // Defaults to true, so a null user or a failing lookup still shows the log-out
            // caption.
            boolean loggedIn = true;
            try {
                // Any user type other than ANONYMOUS counts as logged in. The comparison ignores
                // case and uses the enum's name.
                if (User.getUser(getActivity()) != null)
                    loggedIn = !User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name());
            } catch (Exception e) {
                Utils.doLogException(e);
            }
            setTitleToView(mButtonLogOut, PlistParser.getStringProperty(localizations, loggedIn ? "Settings.LogOut" : "Settings.LogIn"));
            setTitleToView(mSwitchTutorialButton, PlistParser.getStringProperty(localizations, "Settings.Tutorial"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment;
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Tells the host that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollView_settings);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_settings);
        mButtonFindAndInvite = (Button) view.findViewById(R.id.findAndInviteButton);
        mButtonShare = (Button) view.findViewById(R.id.shareButton);
        mButtonRate = (Button) view.findViewById(R.id.rateApplicationButton);
        mButtonLogOut = (Button) view.findViewById(R.id.logOut);
        // The remove-ads button uses the restorePourchases id, which is a different view from the
        // restorePurchasesButton id bound below.
        mButtonRemoveAds = (Button) view.findViewById(R.id.restorePourchases);
        mButtonDownloadForOffline = (Button) view.findViewById(R.id.updateHighlightData);
        mButtonClearCache = (Button) view.findViewById(R.id.clearCache);
        mLinearLayoutProgressContainer = (LinearLayout) view.findViewById(R.id.linearLayout_settings_progress_container);
        mTextViewProgressStatus = (TextView) view.findViewById(R.id.textView_settings_download_status);
        mButtonSync = (Button) view.findViewById(R.id.button_sync_data);
        mTextViewPurchases = (TextView) view.findViewById(R.id.textView_settings_purchases);
        mTextViewAccount = (TextView) view.findViewById(R.id.textView_settings_account);
        mTextViewSettingsDisclaimer = (TextView) view.findViewById(R.id.textView_download_disclaimer);
        mSwitchLanguageButton = (Button) view.findViewById(R.id.switchLanguageButton);
        mSwitchTutorialButton = (Button) view.findViewById(R.id.switchTutorialButton);
        mRestorePurchasesButton = (Button) view.findViewById(R.id.restorePurchasesButton);
        // Both updates need the button fields assigned above. They set the initial enabled and
        // visible state before the view is returned.
        updateClearCacheButton();
        updateBillingButton();

        return view;
    }

    private void updateBillingButton() {
        // Premium users never see the buy button; everyone else does.
        mButtonRemoveAds.setVisibility(Utils.isPremiumUser() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached only now, after onCreateView has found every button.
        initListeners();
        setHomeAsUpIcon(displayBackButton ? R.drawable.ic_action_navigation_back : R.drawable.ic_menu_2);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(getActivity(), AllDataService.class);
            // Bound in onStart and unbound in onStop; mBoundAllDataService is set from the bind
            // itself, so onStop unbinds even when the connection has not come up yet.
            mBoundAllDataService = getActivity().bindService(intent, mConnectionDataService, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (mBoundAllDataService) {
                // Unbinding leaves mAllDataService set. A later onStart binds again and registers
                // mAllDataListener again.
                getActivity().unbindService(mConnectionDataService);
                mBoundAllDataService = false;
            }
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Left empty: this screen reacts to the data service through the message and progress
     * callbacks instead.
     */
    @Override
    public void onDataServiceConnected() {

    }

    @Override
    public void onDataServiceDisconnected() {

    }

    /**
     * Location updates from the GPS base class are ignored on this screen.
     */
    @Override
    protected void onLocationFound(Location location) {

    }

    @Override
    public void onPause() {
        // Leaving the screen releases the wake lock, hides the overlay and cancels any running
        // offline download or sync. The user has to start the download again.
        super.onPause();

        releaseScreenWakeLock();
        showProgressLayout(false);
        if (mIsDownloadInProgress)
            cancelDownloadAllData();
    }

    @Override
    public void onDataServiceProgressStepChanged(int step) {
        // Progress that arrives before the views exist, or after they are gone, is dropped.
        if (mProgressBar == null || mTextViewProgressStatus == null)
            return;

        // Fixed scale of 1000, and each call adds one step. For example, after 250 calls the label
        // reads 25%. ProgressBar clamps progress at max, so from 1000 calls on the label stays at
        // 100%.
        mProgressBar.setMax(1000);
        mProgressBar.setProgress(mProgressBar.getProgress() + 1);
        // The label is updated inside post(), so the text change runs on the view's UI thread.
        mTextViewProgressStatus.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int progress = Math.round(((float) mProgressBar.getProgress() / mProgressBar.getMax()) * 100);
                    mTextViewProgressStatus.setText(String.valueOf(progress) + "%");
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        });
    }

    @Override
    public void onDataServiceMessageReceived(int command, int statusCode) {
        Log.d(TAG, "onDataServiceMessageReceived() called with: " + "command = [" + command + "], statusCode = [" + statusCode + "]");
        // While a sync runs, every message is swallowed; only command 2, the one startSyncData
        // passes to downloadAllByCities, ends the sync (as cancelDownloadAllData does). The all-data
        // path below is skipped until then.
        if (mSyncDataStarted) {
            if (command == 2) {
                mIsDownloadInProgress = false;
                mSyncDataStarted = false;
                updateClearCacheButton();
                showProgressLayout(false);
                // Success is shown only for a 200 answer.
                if (statusCode == 200)
                    displaySyncSuccessMessage();
            }
            return;
        }
        // continue the all-data download on the main thread
        if (command == 14) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mAllDataService != null && mIsDownloadInProgress) {
                        mAllDataService.runDownload();
                    }
                }
            };
            try {
                new Handler(Looper.getMainLooper()).post(runnable);
            } catch (Exception e) {
                Utils.doLogException(e);
            }
        }
        Utils.doLog("received in settings, command " + command);
        // Runs for every non-sync message but acts only once mAllDataListener has seen the final
        // step.
        checkIfDownloadIsComplete();
    }

    private void initListeners() {
        // Every button shares mOnClickListener, which dispatches by comparing the clicked view's
        // identity.
        mButtonFindAndInvite.setOnClickListener(mOnClickListener);
        mButtonRate.setOnClickListener(mOnClickListener);
        mButtonShare.setOnClickListener(mOnClickListener);
        mButtonLogOut.setOnClickListener(mOnClickListener);
        mButtonRemoveAds.setOnClickListener(mOnClickListener);
        mButtonDownloadForOffline.setOnClickListener(mOnClickListener);
        mButtonClearCache.setOnClickListener(mOnClickListener);
        mButtonSync.setOnClickListener(mOnClickListener);
        mSwitchLanguageButton.setOnClickListener(mOnClickListener);
        mSwitchTutorialButton.setOnClickListener(mOnClickListener);
        mRestorePurchasesButton.setOnClickListener(mOnClickListener);
    }

    /**
     * Registered on AllDataService in onServiceConnected. It records the latest step and total in
     * mAllDataStep and posts the bar update to the label's thread.
     */
    GenericStepListener mAllDataListener = new GenericStepListener() {
        @Override
        public void onStepReceived(int step, int totalSteps) {
            // Completion means the step equals the total. For example, 40 of 40 sets the flag, and
            // so would a report of 0 of 0.
            if (step == totalSteps) {
                mDownloadedAllData = true;
            }
            Utils.doLog(" received step " + step + " " + totalSteps);
            mAllDataStep[0] = step;
            mAllDataStep[1] = totalSteps;
            if (mTextViewProgressStatus != null) {
                mTextViewProgressStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        displayProgress();
                    }
                });
            }
        }
    };

    private void displayProgress() {
        try {
            // The bar only moves forward. If the bar is at 5 and the reported step is 3, only the
            // completion check runs. After a reset both values are 0, so the update still goes
            // through.
            boolean progressIsLess = mProgressBar.getProgress() <= mAllDataStep[0];
            if (!progressIsLess) {
                checkIfDownloadIsComplete();
                return;
            }
            mTextViewProgressStatus.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mProgressBar.setMax(mAllDataStep[1]);
                        mProgressBar.setProgress(mAllDataStep[0]);
                        // For example, step 30 of 120 shows 25%. Right after a reset, 0/0 gives
                        // NaN, and Math.round of NaN is 0, so the label shows 0%.
                        int progress = Math.round(((float) mAllDataStep[0] / mAllDataStep[1] * 100));
                        mTextViewProgressStatus.setText(String.valueOf(progress) + "%");
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
        // The completion check also runs here, after the bar update has been queued.
        checkIfDownloadIsComplete();
    }

    /**
     * Set in onCreate from KEY_WITH_BACKSTACK and read in onActivityCreated to pick the home icon.
     */
    private boolean displayBackButton = false;
    private Button mRestorePurchasesButton;

    protected void findAndInvite() {
        try {
            ((Main) getActivity()).replaceFragment(SelectSocialFragment.newInstance(), false);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void tryLogOut() {
        try {
            // An anonymous user is offered the login dialog. Any other user, including a null one,
            // gets the logout dialog.
            if (User.getUser(getActivity()) != null
                    && User.getUser(getActivity()).getUserType().equalsIgnoreCase(Constants.UserTypes.ANONYMOUS.name())) {
                FragmentUtils.displayLoginConfirmationDialog(getActivity());
            } else
                FragmentUtils.displayLogoutConfirmationDialog(getActivity());
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }


    protected void shareSettings() {
        ShareSettingsFragment f = new ShareSettingsFragment();
        replaceFragment(f, false);
    }

    /**
     * Start the sync data operation
     */
    private void startSyncData() {
        try {
            // Without an activity nothing changes; syncData has already set the sync flag and
            // shown the overlay.
            if (getActivity() == null)
                return;
            // Without the data service nothing starts: the progress flag is left unchanged, and
            // the sync flag and overlay that syncData set are reset.
            if (mDataService == null) {
                mSyncDataStarted = false;
                showProgressLayout(false);
                return;
            }
            // Marking the run in progress disables clear cache, makes syncData refuse a second
            // start and lets onPause cancel the run.
            mIsDownloadInProgress = true;
            updateClearCacheButton();
            if (!mSyncDataStarted)
                setProgressStatusViewsVisibility(true);
            DataHolder.instance().clearVariables();
            // The sync works on the city id stored in preferences under the selected-city key.
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            mDataService.clearDownloadTimer();
            // Command 2 comes back through onDataServiceMessageReceived. It ends the sync there,
            // and a status of 200 shows the success toast.
            mDataService.downloadAllByCities(cityId, 2);
            // Localizations for the current locale are fetched again alongside the data sync.
            tryDownloadLocalization(getActivity(), Utils.getCurrentLocaleStr(getActivity()));
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Start downloading all data for offline use, or cancel a running download
     */
    private void tryDownloadAllForOffline() {
        if (getActivity() == null)
            return;

        Utils.doLog("Active threads : " + Thread.activeCount());
        // When offline, the user only gets a toast. No flag or caption changes.
        if (!Utils.hasActiveNetworkConnection(getActivity())) {
            Utils.doToast(getActivity(), mNOInternetMessage);
            return;
        }
        // The same button both starts and cancels; mIsDownloadInProgress decides which.
        if (mIsDownloadInProgress)
            cancelDownloadAllData();
        else {
            mIsDownloadInProgress = true;
            updateClearCacheButton();
            // Step counters and the bar are reset before starting, so a finished earlier run
            // cannot mark this one complete.
            clearDownloadVariables();
            clearProgressView();
            if (!mSyncDataStarted)
                setProgressStatusViewsVisibility(true);
            Utils.toggleDownloadAllPicturesFlag(getActivity(), true);
            DataHolder.instance().clearVariables();
            int cityId = PreferenceHelper.instance(getActivity()).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
            if (mDataService != null) {
                // The last-download timestamp is set to 0 here. Cancel and completion stamp it
                // with the current time.
                DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(), 0L);
                // Command 14 is echoed back in onDataServiceMessageReceived, where it triggers
                // each following runDownload.
                mDataService.tryDownloadAll(cityId, 14);
                // Start time, used only for the duration logged in checkIfDownloadIsComplete.
                mStart = System.currentTimeMillis();

                // Shows 0% straight away from the just-reset counters.
                displayProgress();
            }
            // Scrolls so the progress container at the bottom of the screen is visible.
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
        // The caption follows the resulting state: cancel text while running, download text
        // otherwise. When the start is skipped because mDataService is null, the flag is still
        // true, so the caption reads cancel.
        toggleDownloadForOfflineButtonCaption(mIsDownloadInProgress);
    }

    /**
     * Ends both an offline download and a sync. It resets the flags, hides the progress views and
     * stamps the last-download timestamp with now. It stops both services and cancels every call
     * queued or running on the shared AsyncGetISRequestor client, not only download calls.
     */
    private void cancelDownloadAllData() {
        if (getActivity() == null)
            return;
        Utils.doLog("cancel download");
        mIsDownloadInProgress = false;
        mSyncDataStarted = false;
        updateClearCacheButton();
        setProgressStatusViewsVisibility(false);
        DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(), System.currentTimeMillis());
        Utils.toggleDownloadAllPicturesFlag(getActivity(), false);

        if (mDataService != null)
            mDataService.cancelDownload();
        if (mAllDataService != null) {
            mAllDataService.cancelAll();
        }

        AsyncGetISRequestor.getClient().dispatcher().cancelAll();
        clearDownloadVariables();
        toggleDownloadForOfflineButtonCaption(mIsDownloadInProgress);
    }

    private void clearDownloadVariables() {
        // Locks the fragment instance while the completion flag and both step counters are reset
        // together.
        synchronized (SettingsFragment.this) {
            mDownloadedAllData = false;
            mAllDataStep[0] = 0;
            mAllDataStep[1] = 0;
        }
    }


    /**
     * Showing the views takes a screen wake lock, and hiding them releases it. Hiding also zeroes
     * the bar and clears the label. Each view change is posted to that view's thread.
     */
    private void setProgressStatusViewsVisibility(final boolean visibility) {
        if (visibility) {
            getScreenWakeLock();
        }
        else  {
            releaseScreenWakeLock();
            if (mProgressBar != null)
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(0);
                        mProgressBar.setMax(0);
                    }
                });
            if (mTextViewProgressStatus != null) {
                mTextViewProgressStatus.post(new Runnable() {
                    @Override
                    public void run() {
                        mTextViewProgressStatus.setText("");
                    }
                });
            }
        }
        if (mLinearLayoutProgressContainer != null)
            mLinearLayoutProgressContainer.post(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE rather than GONE, so the layout keeps its space when the progress
                    // row hides.
                    mLinearLayoutProgressContainer.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                    if (visibility && mScrollView != null)
                        mScrollView.scrollTo( 0, mScrollView.getBottom() );
                }
            });
    }

    /**
     * Set by mAllDataListener when step equals total; cleared by clearDownloadVariables.
     */
    private boolean mDownloadedAllData = false;

    /**
     * Acts only after the final step. clearDownloadVariables clears the flag first, so repeated
     * messages after completion do nothing more.
     */
    private void checkIfDownloadIsComplete() {
        if (mDownloadedAllData) {
            Utils.doLog("download complete");
            clearDownloadVariables();
            setProgressStatusViewsVisibility(false);
            mIsDownloadInProgress = false;
            clearProgressView();
            // Recording the sync date is what lets updateClearCacheButton enable clear cache and
            // adds the last-download line to the caption.
            Utils.setLastSyncDate(getActivity(), System.currentTimeMillis());
            if (getActivity() != null) {
                Utils.toggleDownloadAllPicturesFlag(getActivity(), false);
                DownloadTimerHolder.instance(getActivity()).setLastAllDataDownloadedTimestamp(getActivity(), System.currentTimeMillis());
                // The coupon count and the clear-cache button are refreshed on the UI thread,
                // because this method can run from service callbacks.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayUnactiveCouponsCount();
                        updateClearCacheButton();
                    }
                });
            }
            toggleDownloadForOfflineButtonCaption(false);
            mEnd = System.currentTimeMillis();
            // The logged duration is in whole seconds by integer division. For example, 95500 ms
            // logs as 95.
            long duration = mEnd - mStart;
            Utils.doLog("downloading time, start: " + mStart + ", end: " + mEnd + ", duration: " + (duration / 1000));
        }
    }

    /**
     * Returns silently, with no toast, when offline or while an offline download or sync is
     * running. Otherwise it sets the sync flag and shows the overlay before startSyncData runs.
     */
    private void syncData() {
        try {
            if (!Utils.hasActiveNetworkConnection(getActivity())) return;
            if (mIsDownloadInProgress)
                return;
            mSyncDataStarted = true;
            showProgressLayout(true);
            startSyncData();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private void tryDownloadLocalization(Context context, String locale) {
        try {
            // Every "%@" in the configured translations path is replaced with the locale code. A
            // second path built with "en" is passed to the loader together with it.
            String localePath = SettingsLoader.getInstance(context).getSettingsValue("translations").replace("%@", locale);
            String enPath = SettingsLoader.getInstance(context).getSettingsValue("translations").replace("%@", "en");
            LocalizationLoader.getInstance(context).getContent(context, localePath, enPath, locale, "en", new FetchModelListener() {
                @Override
                public void onModelNotAvailable() {
                    Utils.doLog("localization download: NOK");
                }

                @Override
                public void onModelAvailable(File file) {
                    Utils.doLog("localization download: OK");
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Posting to the main looper lets service callbacks on any thread change the caption.
     */
    private void toggleDownloadForOfflineButtonCaption(final boolean displayCancel) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    setButtonDownloadForOfflineText(displayCancel ? mCancelDownloadDataStr : mDownloadDataStr);
                } catch (Exception e) {
                    Utils.doLogException(e);
                }
            }
        };
        try {
            new Handler(Looper.getMainLooper()).post(runnable);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Picks the caption from the current in-progress flag; used after clearing the cache.
     */
    private void setButtonDownloadForOfflineText() {
        setButtonDownloadForOfflineText(mIsDownloadInProgress ? mCancelDownloadDataStr : mDownloadDataStr);
    }

    /**
     * Builds a two-line caption: the action text, then the last-download line styled with Utils'
     * sync-date spans. An empty stored sync date shows the "undefined" text. Otherwise the prefix
     * and the date string are joined with no separator. If that text is empty, the second line is
     * left out.
     */
    private void setButtonDownloadForOfflineText(String text) {
        if (mButtonDownloadForOffline == null)
            return;
        NSDictionary localizations = LocalizationLoader.getInstance(mButtonDownloadForOffline.getContext()).getLocalizations();
        String lastSyncDateKey = Utils.getLastSyncDate(getActivity());
        String lastDownloadText;
        if (TextUtils.isEmpty(lastSyncDateKey)) {
            lastDownloadText = PlistParser.getStringProperty(localizations, "Settings.LastDownloadUndefined");
        } else {
            String lastDownloadedPrefix = PlistParser.getStringProperty(localizations, "Settings.LastDownload");
            lastDownloadText = lastDownloadedPrefix + lastSyncDateKey;
        }
        SpanBuilder spanBuilder = new SpanBuilder().append(text);
        if (!TextUtils.isEmpty(lastDownloadText))
            spanBuilder.append("\n").append(lastDownloadText, Utils.getSettingsSyncDateSpans(getActivity()));
        mButtonDownloadForOffline.setText(spanBuilder.build());
    }

    /**
     * Views are matched by identity. A click from any view not listed below does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mButtonFindAndInvite) {
                findAndInvite();
            } else if (v == mButtonShare) {
                shareSettings();
            } else if (v == mButtonLogOut) {
                tryLogOut();
            } else if (v == mButtonRemoveAds) {
                BillingManager.startBuyPremiumFlow(getActivity());
            } else if (v == mButtonDownloadForOffline) {
                tryDownloadAllForOffline();
            } else if (v == mButtonClearCache) {
                // The cache clear resets the stored sync date, so the caption and the button state
                // are redrawn right after it.
                clearCache();
                setButtonDownloadForOfflineText();
                updateClearCacheButton();
            } else if (v == mButtonSync) {
                syncData();
            } else if (v == mButtonRate) {
                AppRater.startRatingIntent(getActivity());
            } else if (v == mSwitchLanguageButton) {
                switchLanguage();
            } else if (v == mSwitchTutorialButton) {
                displayTutorial();
            } else if (v == mRestorePurchasesButton) {
                restorePurchases();
            }
        }
    };


    /**
     * On connect, it keeps the service, registers mAllDataListener and marks the fragment bound.
     * On disconnect, only the bound flag is cleared and mAllDataService is kept.
     */
    private ServiceConnection mConnectionDataService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AllDataService.DataDownloadBinder binder = (AllDataService.DataDownloadBinder) service;
            mAllDataService = binder.getService();
            mAllDataService.addGenericStepListener(mAllDataListener);
            mBoundAllDataService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundAllDataService = false;
        }
    };

    /**
     * Deletes the contents of the "aquery" folder in the internal cache and of the downloader's
     * default save root, keeping both folders. It then stores 0 as the last sync date before
     * refreshing the button.
     */
    private void clearCache() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        File internalCacheDir = activity.getCacheDir();
        if (internalCacheDir.exists()) {
            File aqueryDir = new File(internalCacheDir, "aquery");
            deleteRecursiveWithoutRoot(aqueryDir);

        }

        // also delete the files that were downloaded from all models download
        String externalStorage = FileDownloadUtils.getDefaultSaveRootPath();
        File dir  = new File(externalStorage);
        if (dir.exists())
            deleteRecursiveWithoutRoot(dir);

        Utils.setLastSyncDate(getActivity(), 0L);
        updateClearCacheButton();
    }

    /**
     * Only the children of a directory are removed. A plain file or a missing path is left
     * untouched.
     */
    private void deleteRecursiveWithoutRoot(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
    }


    /**
     * Depth-first: File.delete fails on a directory that still has entries, so children go first.
     * The boolean result of delete is ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * Clear cache is disabled while no sync date is stored or a download is running. Re-enabling
     * restores the normal style through setTextAppearance.
     */
    private void updateClearCacheButton() {
        if (mButtonClearCache == null)
            return;
        Context ctx = mButtonClearCache.getContext();
        boolean buttonDisabled = TextUtils.isEmpty(Utils.getLastSyncDate(getActivity())) || mIsDownloadInProgress;
        if (buttonDisabled) {
            mButtonClearCache.setEnabled(false);
            mButtonClearCache.setTextColor(ctx.getResources().getColor(R.color.settings_button_disabled));
        } else {
            mButtonClearCache.setEnabled(true);
            mButtonClearCache.setTextAppearance(ctx, R.style.SettingsGenericButton);
        }
    }

    private void switchLanguage() {
        // Five names, each written in its own language. Their order must match the case indices in
        // the click handler below.
        String[] languages = {Locale.ENGLISH.getDisplayName(Locale.ENGLISH),
                Utils.capitalizeText(Locale.GERMAN.getDisplayName(Locale.GERMAN)),
                Utils.capitalizeText(Locale.FRENCH.getDisplayName(Locale.FRENCH)),
                Utils.capitalizeText(new Locale("es").getDisplayName(new Locale("es"))),
                Utils.capitalizeText(new Locale("ru").getDisplayName(new Locale("ru"))),
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mLanguage);
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                Locale locale = Locale.ENGLISH;
                // Index 0, and any index not listed, keeps English. Indices 1 to 4 map to German,
                // French, Spanish and Russian.
                switch (which) {
                    case 0:
                        break;
                    case 1:
                        locale = Locale.GERMAN;
                        break;
                    case 2:
                        locale = Locale.FRENCH;
                        break;
                    case 3:
                        locale = new Locale("es");
                        break;
                    case 4:
                        locale = new Locale("ru");
                        break;
                }
                displayConfirmLanguage(locale);
            }
        });
        builder.create().show();
    }

    private void displayConfirmLanguage(final Locale newLocale) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(mLanguageAlert);
            builder.setPositiveButton(mOKstr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // OK records the chosen locale through Utils.setForceUpdateByLocale and
                        // clears the downloaded-city-tutorial flag. Cancel does nothing.
                        Utils.setForceUpdateByLocale(getActivity(), newLocale);
                        Utils.setDownloadedCityTutorial(getActivity(), false);
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                }
            });

            builder.setNegativeButton(mCancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
// Create the AlertDialog object and show it
            builder.create().show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * Asks the user to confirm leaving during a download. OK cancels the download and then calls
     * onContinue; Cancel calls onCancel. A null listener is allowed in both cases.
     */
    public void displayDownloadCancel(final FragmentReplaceListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(mUpdateDataCancelAlert);
            builder.setPositiveButton(mOKstr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        cancelDownloadAllData();
                    } catch (Exception e) {
                        Utils.doLogException(e);
                    }
                    if (listener != null) {
                        listener.onContinue();
                    }
                }
            });

            builder.setNegativeButton(mCancelStr, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
// Create the AlertDialog object and show it
            builder.create().show();
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    /**
     * True from the start of an offline download or sync until cancel, completion or the sync's
     * command 2.
     */
    public boolean isDownloadInProgress() {
        return mIsDownloadInProgress;
    }

    private void displaySyncSuccessMessage() {
        if (getActivity() != null)
            Utils.doToast(getActivity(), mSyncSuccessMessage);
    }

    private void displayTutorial() {
        Intent intent = new Intent(getActivity(), TutorialActivity.class);
        startActivity(intent);
    }

    /**
     * The overlay stays up until BillingManager reports through onRefreshFinish.
     */
    private void restorePurchases() {
        if (getActivity() != null) {
            showProgressLayout(true);
            BillingManager.refreshPurchases(getActivity(), new RefreshPurchaseCallback() {
                @Override
                public void onRefreshFinish() {
                    showProgressLayout(false);
                }
            });
        }
    }

    /**
     * Uses the same 1000 scale that onDataServiceProgressStepChanged counts against.
     */
    private void clearProgressView() {
        if (mProgressBar != null) {
            mProgressBar.setMax(1000);
            mProgressBar.setProgress(0);
        }
    }

    private long mStart;
    private long mEnd;
    /**
     * Index 0 holds the latest step reported to mAllDataListener, and index 1 the total. Both are
     * reset to 0 by clearDownloadVariables.
     */
    private int[] mAllDataStep = new int[2];
    private boolean mIsDownloadInProgress = false;
}
