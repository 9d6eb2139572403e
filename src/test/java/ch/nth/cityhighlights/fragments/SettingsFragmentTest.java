/*
 * Robolectric tests of the settings screen. Before each test they start the local backend, launch
 * Main, pick Zürich and wait for the find-highlights screen. openSettings taps the menu's Settings
 * button and waits until the fragment's mAllDataService field, read by reflection, is set; the
 * download, sync and cancel checks then act on that fragment and the views it owns. tearDown
 * clears the premium flag and stops the backend. The tests cover navigation, logging in and out,
 * billing, downloads, cache clearing, sync, the rate and tutorial intents, the language choice,
 * leaving during a download and the toolbar icon.
 */
package ch.nth.cityhighlights.fragments;

import static android.content.DialogInterface.*;
import static ch.nth.cityhighlights.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.res.Resources;
import android.net.*;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.android.billingclient.api.BillingTestAccess;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.*;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The download button's caption is this prefix followed by the last download date or "never".
     */
    private static final String DOWNLOAD = "Download for offline use\nLast download: ";
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        startBackend();
        mMain = startMain();
        assertTrue(idleUntil(() -> shows("Zürich")));
        clickText(mMain, "Zürich");
        assertTrue(idleUntil(() -> on(FindMyHighlightsFragment.class)));
    }

    @After
    public void tearDown() throws Exception {
        // The premium flag is static test state that billingOnUnpaidStore sets to true; without
        // this reset, later tests would see a paid store.
        BillingTestAccess.setPremium(false);
        stopBackend();
    }

    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    // the menu's Settings button; ready once the all-data service is connected
    private SettingsFragment openSettings() throws Exception {
        menu(R.id.button_settings).performClick();
        // Waits for the service field so that download and sync taps do not run before the
        // fragment is connected to the all-data service.
        assertTrue(idleUntil(() -> content() instanceof SettingsFragment && ReflectionHelpers.getField(content(), "mAllDataService") != null));
        return (SettingsFragment) content();
    }

    private View menu(int id) {
        return mMain.getMenuFragment().getView().findViewById(id);
    }

    private TextView settingsView(int id) {
        return (TextView) content().getView().findViewById(id);
    }

    private void click(int id) {
        settingsView(id).performClick();
    }

    private String text(int id) {
        return settingsView(id).getText().toString();
    }

    private boolean on(Class<?> screen) {
        // Requires the view too, because a fragment can be current before its view has been
        // created.
        return screen.isInstance(content()) && content().getView() != null;
    }

    private boolean shows(String text) {
        return content().getView() != null && findText(content().getView(), text) != null;
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started activity, or null when there is none.
        return shadowOf(mMain).getNextStartedActivity();
    }

    private void idle() {
        // Runs the tasks queued on the main looper so that click handlers and dialog callbacks
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the latest dialog's message, presses the given button, and then idles so the button's
     * effect has taken place.
     */
    private void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void findInviteAndShareOpenTheirScreens() throws Exception {
        openSettings();
        click(R.id.findAndInviteButton);
        assertTrue(idleUntil(() -> on(SelectSocialFragment.class) && shows("Find and invite friends")));
        mMain.onBackPressed();
        assertTrue(idleUntil(() -> on(SettingsFragment.class)));
        click(R.id.shareButton);
        assertTrue(idleUntil(() -> on(ShareSettingsFragment.class) && shows("Share settings")));
    }

    // registered: log out, anonymous: log in, each confirmed
    @Test
    public void logOutAndLogInAskFirst() throws Exception {
        // Signed in directly with a made-up session, so settings first offers to log out.
        User.signIn(mMain, "demo", "session");
        openSettings();
        click(R.id.logOut);
        answer("Do you want to log out?", BUTTON_POSITIVE);
        // After the logout is confirmed, the same button turns into the log-in action.
        assertEquals("Log in", text(R.id.logOut));
        click(R.id.logOut);
        answer("Do you want to log in?", BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    // the store stand-in answers unpaid
    @Test
    public void billingOnUnpaidStore() throws Exception {
        openSettings();
        View overlay = mMain.findViewById(R.id.progress_layout);
        // Restore purchases shows the activity's progress overlay until the store answers; one
        // idle is enough to hide it again.
        click(R.id.restorePurchasesButton);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        // This id is spelled as the code has it; tapping it starts a purchase that the store
        // answers as unpaid, so the button stays visible.
        click(R.id.restorePourchases);
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("CityHighlights").stream().anyMatch(l -> l.msg.equals("purchase finished: 1"))));
        assertEquals(View.VISIBLE, settingsView(R.id.restorePourchases).getVisibility());
        BillingTestAccess.setPremium(true);
        // A new settings fragment reads the premium flag again and hides the purchase button.
        openSettings();
        assertEquals(View.GONE, settingsView(R.id.restorePourchases).getVisibility());
    }

    // clear cache disabled until a download; completion when the step reaches the total
    @Test
    public void downloadCompletesWithDateThenClearCacheEmptiesIt() throws Exception {
        openSettings();
        TextView download = settingsView(R.id.updateHighlightData), clear = settingsView(R.id.clearCache);
        assertEquals(DOWNLOAD + "never", download.getText().toString());
        // Clear cache stays disabled until a download has completed.
        assertFalse(clear.isEnabled());
        download.performClick();
        idle();
        // While the download runs, the caption becomes a cancel action and the status shows a
        // percentage such as "42%".
        assertTrue(download.getText().toString().startsWith("Cancel download\n"));
        assertTrue(text(R.id.textView_settings_download_status).matches("\\d+%"));
        // Clear cache becoming enabled marks the completed download.
        assertTrue(idleUntil(clear::isEnabled));
        assertEquals(DOWNLOAD + Utils.getLastSyncDate(mMain), download.getText().toString());
        // Pictures are saved under FileDownloader's default root, where the downloaded highlight
        // image is expected.
        File pictures = new File(FileDownloadUtils.getDefaultSaveRootPath());
        assertTrue(new File(pictures, "h1.png").isFile());
        clear.performClick();
        // Clearing happens synchronously: the folder is empty right after the click, with no idle.
        assertEquals(0, pictures.list().length);
        assertEquals(DOWNLOAD + "never", download.getText().toString());
        assertFalse(clear.isEnabled());
    }

    // offline shows the toast; a second tap cancels, resetting the caption and the timer
    @Test
    public void downloadNeedsNetworkAndCancelsOnSecondTap() throws Exception {
        SettingsFragment settings = openSettings();
        TextView download = settingsView(R.id.updateHighlightData);
        ConnectivityManager cm = mMain.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The current network is kept in online so that it can be restored; null makes the app see
        // no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        download.performClick();
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isDownloadInProgress());
        shadowOf(cm).setActiveNetworkInfo(online);
        download.performClick();
        idle();
        // Taken just before the cancelling tap: the cancel must stamp the timer with a time at or
        // after this.
        long before = System.currentTimeMillis();
        download.performClick();
        idle();
        assertEquals(DOWNLOAD + "never", download.getText().toString());
        assertTrue(DownloadTimerHolder.instance(mMain).getLastAllDataDownloadedTimestamp(mMain) >= before);
        int[] rounds = {0};
        // The condition first becomes true on its 21st evaluation, giving a download that was not
        // really cancelled time to finish; the caption must still read "never".
        idleUntil(() -> ++rounds[0] > 20);
        assertEquals(DOWNLOAD + "never", download.getText().toString());
    }

    @Test
    public void syncDownloadsCityDataAndLocalization() throws Exception {
        openSettings();
        // The city's highlights and the English localization file are removed so that the sync has
        // to restore both.
        mMain.getContentResolver().delete(HItem.getContentUriByCityId(mMain, 1), null, null);
        File localization = new File(mMain.getFilesDir(), "localization_en.plist");
        assertTrue(localization.delete());
        View overlay = mMain.findViewById(R.id.progress_layout);
        click(R.id.button_sync_data);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(idleUntil(() -> "Data synchronized.".equals(ShadowToast.getTextOfLatestToast()) && localization.exists()));
        assertFalse(HItem.getAll(mMain, HItem.getContentUriByCityId(mMain, 1), null).isEmpty());
        assertEquals(View.GONE, overlay.getVisibility());
        int toasts = ShadowToast.shownToastCount();
        // With the backend gone, the next sync fails; the toast count must not change, because
        // only a successful sync shows "Data synchronized."
        stopBackend(); // a failed sync is not reported as done
        // The sync button is activated through the touch helper here rather than performClick.
        touch(mMain, settingsView(R.id.button_sync_data));
        assertTrue(idleUntil(() -> overlay.getVisibility() == View.GONE));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // leaving the screen cancels a running sync; a download started on return still completes
    @Test
    public void downloadCompletesAfterLeavingDuringSync() throws Exception {
        SettingsFragment settings = openSettings();
        touch(mMain, settingsView(R.id.button_sync_data));
        assertTrue(settings.isDownloadInProgress());
        // Pausing and resuming through the controller stands for leaving the screen; the running
        // sync must stop.
        ReflectionHelpers.<ActivityController<Main>>getField(shadowOf(mMain), "controller").pause().resume();
        assertFalse(settings.isDownloadInProgress());
        // A download started after returning must still reach completion, which shows as clear
        // cache becoming enabled.
        touch(mMain, settingsView(R.id.updateHighlightData));
        assertTrue(idleUntil(settingsView(R.id.clearCache)::isEnabled));
    }

    @Test
    public void rateAndTutorialOpenTheirPages() throws Exception {
        openSettings();
        click(R.id.rateApplicationButton);
        // The rate intent opens the store page for the app's package.
        assertEquals("market://details?id=ch.nth.cityhighlights", started().getDataString());
        click(R.id.switchTutorialButton);
        Intent intent = started();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent is used to build the tutorial activity and check its content.
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        assertNotNull(findText(tutorial.getWindow().getDecorView(), "Tutorial"));
    }

    // the index maps to its locale, used from the next start (here its file)
    @Test
    public void languageChoiceMapsIndexAndTakesEffectAtNextStart() throws Exception {
        openSettings();
        // Dialog item i corresponds to locales[i]; names lists the items in the order the dialog
        // shows them.
        String[] locales = {"en", "de", "fr", "es", "ru"}, names = {"English", "Deutsch", "Français", "Español", "Русский"};
        for (int i = 0; i < 5; i++) {
            click(R.id.switchLanguageButton);
            ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(names[i], list.getItems()[i].toString());
            list.clickOnItem(i);
            answer("The new language is used from the next start.", BUTTON_POSITIVE);
            // The choice is stored at once, so the last pass leaves "ru" selected.
            assertEquals(locales[i], Utils.getCurrentLocaleStr(mMain));
        }
        String en = new String(mMain.getAssets().open("localization/en.plist").readAllBytes(), "UTF-8");
        // A Russian localization file is made from the English asset with the "Language" label
        // replaced, so that the next start can read it from the files folder.
        Files.writeString(new File(mMain.getFilesDir(), "localization_ru.plist").toPath(), en.replace(">Language<", ">Язык<"));
        // The running screen keeps its English labels; the new language is applied only when the
        // app starts again.
        assertEquals("Language", text(R.id.switchLanguageButton));
        mMain = startMain();
        openSettings();
        // The freshly started Main reads the localization_ru.plist file written above.
        assertTrue(idleUntil(() -> "Язык".equals(text(R.id.switchLanguageButton))));
    }

    // Cancel stays, OK cancels the download and goes on
    @Test
    public void leavingDuringDownloadAsksFirst() throws Exception {
        SettingsFragment settings = openSettings();
        click(R.id.updateHighlightData);
        menu(R.id.button_find_highlights).performClick();
        // Cancel keeps the same settings fragment on screen with its download still running.
        answer("A download is running. Cancel it?", BUTTON_NEGATIVE);
        assertSame(settings, content());
        assertTrue(settings.isDownloadInProgress());
        menu(R.id.button_find_highlights).performClick();
        // OK stops the download and goes on to the screen that was tapped.
        answer("A download is running. Cancel it?", BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment));
        assertFalse(settings.isDownloadInProgress());
    }

    // back arrow for newInstance(true), menu icon from the menu
    @Test
    public void newInstanceWithBackstackShowsBackArrow() throws Exception {
        // The toolbar is found through the platform's action_bar id.
        Toolbar bar = mMain.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        Fragment root = openSettings();
        // Settings opened from the menu shows the menu icon.
        assertEquals(R.drawable.ic_menu_2, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        mMain.replaceFragment(SettingsFragment.newInstance(true), false);
        assertTrue(idleUntil(() -> content() != root && content().getView() != null));
        // This instance shows the back arrow instead of the menu icon.
        assertEquals(R.drawable.ic_action_navigation_back, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Home from the back-arrow instance returns to the fragment opened from the menu.
        assertTrue(idleUntil(() -> content() == root));
    }
}
