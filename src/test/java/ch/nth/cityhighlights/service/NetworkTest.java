/*
 * Runs the app's networking code under Robolectric against a local backend that setUp starts and
 * tearDown stops around every test. A listener added to DataLoadingService in setUp records each
 * (command, status) message in mMessages and keeps the last progress step in mSteps. Each test
 * fires a call, waits with idleUntil until the wanted callback has arrived, then asserts on what
 * was recorded and on what landed in local storage. The tests cover the download timer and picture
 * download, a 401 reply for an unknown session, group creation before and after logout, and the
 * English fallback for localization.
 */
package ch.nth.cityhighlights.service;

import static ch.nth.cityhighlights.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.LoginActivity;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.listeners.GenericResponseListener;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.FragmentUtils;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Robolectric's application context, passed to every helper the tests query or configure.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * One {command, status} pair per message, in arrival order; tests read index 0 as the first
     * reply.
     */
    private final List<int[]> mMessages = new ArrayList<>();
    /**
     * Only the latest step is kept, not the sequence.
     */
    private int mSteps;
    private DataLoadingService mService;

    @Before
    public void setUp() throws Exception {
        startBackend();
        mService = Robolectric.buildService(DataLoadingService.class).create().get();
        mService.addDataServiceListener(new BaseGPSListenerFragment() {
            @Override
            public void onDataServiceMessageReceived(int command, int status) {
                mMessages.add(new int[]{command, status});
            }

            @Override
            public void onDataServiceProgressStepChanged(int step) {
                mSteps = step;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        stopBackend();
    }

    @Test
    public void tryDownloadAllWaitsForTimerThenPicturesReachTotal() throws Exception {
        DownloadTimerHolder timer = DownloadTimerHolder.instance(mContext);
        timer.setLastAllDataDownloadedTimestamp(mContext, System.currentTimeMillis());
        // The timestamp was just set to now, so this call must not start: the flag stays false
        // and, after a pause and a drained main looper, no message has been posted.
        mService.tryDownloadAll(1, 14);
        assertFalse(mService.isPeriodicDownloadInProgress());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMessages.isEmpty());

        // With the timer cleared the same call starts at once, which the flag shows synchronously.
        mService.clearDownloadTimer();
        mService.tryDownloadAll(1, 14);
        assertTrue(mService.isPeriodicDownloadInProgress());
        assertTrue(idleUntil(() -> !mMessages.isEmpty()));
        assertArrayEquals(new int[]{14, 200}, mMessages.get(0));
        assertTrue(timer.getLastAllDataDownloadedTimestamp(mContext) > 0);
        List<HItem> highlights = HItem.getAll(mContext, HItem.getContentUriByCityId(mContext, 1), null);
        assertFalse(highlights.isEmpty());
        assertTrue(mSteps > highlights.size());

        PreferenceHelper.instance(mContext).setIntPreference("city_higlihts_shared_preference", "selected.city.id", 1);
        AllDataService all = Robolectric.buildService(AllDataService.class).create().get();
        int[] last = new int[2];
        // A two-slot array lets the lambda keep the latest step and total.
        all.addGenericStepListener((step, total) -> { last[0] = step; last[1] = total; });
        all.runDownload();
        // Done once the step equals a positive total.
        assertTrue(idleUntil(() -> last[1] > 0 && last[0] == last[1]));
        assertTrue(last[1] > highlights.size());
        String picture = highlights.get(0).getPicture();
        // Pictures are saved under FileDownloader's default root by the last segment of their
        // path, so a path ending in /h1.png is checked as h1.png.
        assertTrue(new File(FileDownloadUtils.getDefaultSaveRootPath(), picture.substring(picture.lastIndexOf('/') + 1)).isFile());
    }

    @Test
    public void unknownSessionReportedAs401() throws Exception {
        // Stores a session id the backend does not know, so the favorites request must come back
        // as 401.
        User.signIn(mContext, "demo", "bogus-session");
        mService.getFavoritesGroupsByCity(1, 14, true);
        assertTrue(idleUntil(() -> !mMessages.isEmpty()));
        assertArrayEquals(new int[]{14, 401}, mMessages.get(0));
    }

    @Test
    public void requestorStoresOnSuccessOnly() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("demo");
        ((EditText) login.findViewById(R.id.login_password)).setText("demo");
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishing is the sign that sign-in succeeded.
        assertTrue(idleUntil(login::isFinishing));
        assertTrue(Utils.isUserLoggedIn(mContext));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals("ok", createGroup(activity, "Mine"));
        assertTrue(personalNames().contains("Mine"));

        // After logout the same call must report an error and leave no group named Other locally.
        User.logOut(mContext);
        assertEquals("error", createGroup(activity, "Other"));
        assertFalse(personalNames().contains("Other"));
    }

    /**
     * Waits for either callback and returns "ok" or "error"; the assertion fails the test if the
     * wait ends with neither.
     */
    private String createGroup(FragmentActivity activity, String name) throws Exception {
        HFavoritesGroup group = new HFavoritesGroup();
        group.setCityId(1);
        group.setName(name);
        group.setType("PERSONAL");
        String[] result = new String[1];
        FragmentUtils.createFavoritesGroup(activity, group, new GenericResponseListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        assertTrue(idleUntil(() -> result[0] != null));
        return result[0];
    }

    /**
     * Reads the personal groups stored locally for city 1 and keeps their names.
     */
    private List<String> personalNames() {
        List<String> names = new ArrayList<>();
        for (HFavoritesGroup g : HFavoritesGroup.getAllPersonal(mContext, HFavoritesGroup.getContentUriByCityId(mContext, 1),
                HFavoritesGroup.getQualifiedColumnsForList()))
            names.add(g.getName());
        return names;
    }

    @Test
    public void localizationFallsBackToEnglish() throws Exception {
        // Forces the made-up locale xx so the loader must use its English fallback.
        Utils.setForceUpdateByLocale(mContext, new Locale("xx"));
        // %@ is replaced by the language code to form the primary and fallback URLs.
        String path = "http://127.0.0.1:8089/localization/%@.plist";
        File[] loaded = new File[1];
        LocalizationLoader loader = LocalizationLoader.getInstance(mContext);
        loader.getContent(mContext, path.replace("%@", "xx"), path.replace("%@", "en"), "xx", "en", new FetchModelListener() {
            @Override
            public void onModelNotAvailable() {
            }

            @Override
            public void onModelAvailable(File file) {
                loaded[0] = file;
            }
        });
        assertTrue(idleUntil(() -> loaded[0] != null));
        // The file name shows the English fallback was used, and its parsed content is what
        // getLocalizations returns.
        assertEquals("localization_en.plist", loaded[0].getName());
        assertEquals("Settings", PlistParser.getStringProperty(loader.getLocalizations(), "Settings.Title"));
    }
}
