/*
 * Robolectric tests drive the slide-out menu of a started Main activity against a local backend
 * that is started before each test and stopped after it. The helpers find the fragment in the
 * content frame and views inside the menu fragment. Before a tap they open the menu with the home
 * item if it is closed. They can also sign in through a POST /login request and then pick a city,
 * waiting until the find-highlights screen and the menu's city label show it. The tests cover each
 * button's screen, search, the coupon badge, the rules for anonymous users and the state kept
 * across recreation.
 */
package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.R.id.*;
import static ch.nth.cityhighlights.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.*;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.game.GameIntroFragment;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    /**
     * Application context used for the sign-in request, for user lookups and for the system
     * services that the tests change, such as connectivity and location.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Main mMain;

    @Before
    public void setUp() throws Exception { startBackend(); }

    @After
    public void tearDown() throws Exception { stopBackend(); }

    /**
     * Can be null while no fragment has been placed in the content frame.
     */
    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(content_frame);
    }

    /**
     * Depends on the menu fragment's view already existing, so call it only after Main has been
     * started.
     */
    private View menu(int id) {
        return mMain.getMenuFragment().getView().findViewById(id);
    }

    /**
     * View.isShown is true only when the menu frame and all of its ancestors are visible, so a
     * closed drawer reads as false.
     */
    private boolean menuOpen() {
        return mMain.findViewById(menu_frame).isShown();
    }

    private String text(int id) {
        return ((TextView) menu(id)).getText().toString();
    }

    // opens the menu (home icon) if closed, taps the button
    private void tap(int id) {
        // The home item toggles the menu, so it is sent only when the menu is closed; sending it
        // again would close the menu, as the find-highlights-after-toast step relies on.
        if (!menuOpen())
            mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // performClick returns true only if a click listener ran, so a button with no listener
        // fails here.
        assertTrue(menu(id).performClick());
    }

    private void start(boolean signIn) throws Exception {
        // Signing in happens before Main starts, so the activity sees a logged-in user from its
        // first screen.
        if (signIn) {
            AsyncGetISRequestor.request(mApp, "POST", "/login", new JSONObject().put("name", "demo").put("password", "demo"),
                    (status, json) -> User.signIn(mApp, "demo", json.optString("sessionId")));
            // The sign-in callback runs asynchronously; without this wait, startMain could run
            // while the user is still anonymous.
            assertTrue(idleUntil(() -> Utils.isUserLoggedIn(mApp)));
        }
        mMain = startMain();
        choose("Zürich");
    }

    private void click(String city) throws Exception {
        // Waits for the city-selection screen to list the city before clicking, because the list
        // is filled after the data loads.
        assertTrue(idleUntil(() -> content() instanceof SelectCityFragmentV2 && findText(content().getView(), city) != null));
        assertTrue(clickText(mMain, city));
    }

    private void choose(String city) throws Exception {
        click(city);
        // Also waits for the menu's current-city button to show the name, which confirms that the
        // menu has picked up the new selection.
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment && city.equals(text(slide_menu_curent_city_button))));
    }

    private String dialog() {
        // getLatestAlertDialog returns null when no dialog has been shown, which ends the test
        // with an exception here.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // each button opens its screen (with the city's items), closes the menu, is selected; Wien has no
    // city manager and present my highlight offline only toasts, selecting nothing
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        // Signed in, so restricted buttons open their screens instead of a login prompt.
        start(true);
        // Each row holds the button id, the expected fragment class, and an expected URL (when the
        // screen's first child is a WebView), a text to find, or null to skip the content check.
        // The current-city row comes last, so the loop ends on the selection screen, from which
        // Wien is chosen afterwards.
        Object[][] buttonScreens = {{button_present_my_highliht, EditHighlight.class, null},
                {button_my_tours, MyToursList.class, null}, {button_coupons, CouponListFragment.class, "Lake cruise 2 for 1"},
                {button_favorites, FavoritesFragment.class, null}, {button_profile, ProfileFragment.class, null},
                {button_settings, SettingsFragment.class, null}, {button_my_diary, MyTravelDiary.class, null},
                {button_meet_and_discuss, MeetAndDiscussFragment.class, "http://127.0.0.1:8089/meet/en/"},
                {button_blog, BlogFragment.class, "http://127.0.0.1:8089/blog/en/zurich"},
                {button_city_managers, CityManagerDetailsFragment.class, "Zürich Tourism"},
                {button_game, GameIntroFragment.class, null},
                {button_find_highlights, FindMyHighlightsFragment.class, "Lindenhof"},
                {slide_menu_curent_city_button, SelectCityFragmentV2.class, "Wien"}};
        for (Object[] buttonScreen : buttonScreens) {
            tap((Integer) buttonScreen[0]);
            assertTrue(idleUntil(() -> ((Class<?>) buttonScreen[1]).isInstance(content()) && content().getView() != null));
            assertFalse(menuOpen());
            assertTrue(menu((Integer) buttonScreen[0]).isSelected());
            // The current-city button counts as selected only when it was the one tapped; for
            // example, after Coupons it must not be selected.
            assertEquals(buttonScreen[0].equals(slide_menu_curent_city_button), menu(slide_menu_curent_city_button).isSelected());
            // Only the first child of the screen's root view decides between the WebView checks
            // and the text checks.
            View screen = content().getView(), inner = ((ViewGroup) screen).getChildAt(0);
            if (inner instanceof WebView) {
                assertEquals(buttonScreen[2], shadowOf((WebView) inner).getLastLoadedUrl());
                // Web screens must receive the signed-in session id plus the country and city
                // headers, both "1" while Zürich is selected.
                assertEquals(Map.of("X-sessionId", User.getUser(mApp).getSessionId(), "X-ChCountryId", "1", "X-ChCityId", "1"),
                        shadowOf((WebView) inner).getLastAdditionalHttpHeaders());
            } else if (buttonScreen[2] != null)
                assertTrue(idleUntil(() -> findText(screen, (String) buttonScreen[2]) != null));
        }
        choose("Wien");
        tap(button_city_managers);
        assertTrue(idleUntil(() -> "This city has no city manager.".equals(ShadowToast.getTextOfLatestToast())));
        // A null active network makes the app see no connection, so present-my-highlight only
        // toasts.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(button_present_my_highliht);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        // The toast paths leave the menu open, so this home press closes it before the list behind
        // it is clicked.
        mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // closes the menu
        assertTrue(clickText(mMain, "Prater"));
        assertTrue(idleUntil(() -> content() instanceof HighlightDetailsFragment));
        // Highlight details count under find highlights, so the selection moves there even though
        // the last tapped button was present-my-highlight.
        assertFalse(menu(button_present_my_highliht).isSelected());
        assertTrue(menu(button_find_highlights).isSelected());
    }

    // remove ads starts the purchase; the store answers unpaid, the button stays
    @Test
    public void removeAdsStaysUnpaid() throws Exception {
        // Anonymous: remove ads is used without signing in.
        start(false);
        tap(button_remove_ads);
        // The purchase result arrives asynchronously and is only visible in the app's log under
        // the "CityHighlights" tag.
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("CityHighlights").stream().anyMatch(l -> l.msg.equals("purchase finished: 1"))));
        assertTrue(menu(button_remove_ads).isShown());
    }

    // search in any case: highlights and coupons in two sections with distances, a tap opens details;
    // no match: no-results text; an emptied field or cancel brings the menu back
    @Test
    public void searchFindsHighlightsAndCoupons() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(47.3701);
        here.setLongitude(8.5441);
        // The last known GPS fix is set before Main starts so that search rows can show distances
        // from it.
        shadowOf(mApp.getSystemService(LocationManager.class)).setLastKnownLocation("gps", here);
        start(false);
        EditText search = (EditText) menu(editText_search);
        tap(editText_search);
        // Upper case on purpose: the query must match titles regardless of case.
        search.setText("KUNSTHAUS");
        ListView list = (ListView) menu(pinnedHeaderListView_search);
        // Four rows: a header and one item for each of the two sections.
        assertTrue(idleUntil(() -> list.getChildCount() == 4));
        for (String shown : new String[]{"Highlights", "Kunsthaus Zürich", "Coupons", "Free entry Kunsthaus"})
            assertNotNull(findText(list, shown));
        // Row 1 is the highlight item; its text2 holds the distance as whole metres, for example
        // "120 m".
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString().matches("\\d+ m"));
        assertTrue(clickText(mMain, "Free entry Kunsthaus"));
        assertTrue(idleUntil(() -> content() instanceof CouponDetailsFragment));
        // Opening the coupon details closed the menu, so it is reopened before typing again.
        tap(editText_search);
        search.setText("zzz");
        assertTrue(idleUntil(() -> findText(menu(linearLayout_search_container), "No results") != null));
        // Clearing the field alone, without cancel, brings the regular menu back.
        search.setText("");
        assertTrue(menu(scrollView_menu_container).isShown());
        search.setText("lind");
        // Cancel must restore the menu even while the field still holds a query.
        tap(button_cancel_search);
        assertTrue(menu(scrollView_menu_container).isShown());
    }

    // the badge counts the unused coupons, hidden at 0; anonymous users see it (coupons always visible)
    @Test
    public void couponBadgeCountsUnusedCoupons() throws Exception {
        // No start(): the user stays anonymous, and click() instead of choose() lets the badge be
        // checked before the coupon data has loaded.
        mMain = startMain();
        click("Zürich");
        // Right after the city is picked, the count is not known yet, so the badge is hidden.
        assertEquals(View.GONE, menu(frameLayout_coupon_num).getVisibility());
        assertTrue(idleUntil(() -> "3".equals(text(textView_coupon_num))));
        assertEquals(View.VISIBLE, menu(frameLayout_coupon_num).getVisibility());
    }

    // partial loading: profile usable, coupons not; full menu, anonymous: login prompt on a restricted
    // item, login confirmation on profile
    @Test
    public void menuModesAndAnonymousRule() throws Exception {
        mMain = startMain();
        click("Zürich");
        // Still in the partial loading state: profile already reacts while coupons is disabled.
        assertTrue(menu(button_profile).isFocusable());
        assertFalse(menu(button_coupons).isEnabled());
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment));
        tap(button_my_diary);
        // A restricted item asks an anonymous user to log in instead of opening.
        assertEquals("Please log in to use this feature.", dialog());
        tap(button_profile);
        assertEquals("Do you want to log in?", dialog());
        // The result is ignored; the call only gives pending work a chance to run before the
        // screen is checked.
        idleUntil(() -> true);
        assertTrue(content() instanceof FindMyHighlightsFragment);
        // Once loading has finished, coupons becomes usable as part of the full menu.
        assertTrue(menu(button_coupons).isFocusable());
    }

    // localized labels; selection, city name, hint and badge survive recreation
    @Test
    public void labelsAndStateSurviveRecreation() throws Exception {
        start(true);
        tap(button_coupons);
        assertTrue(idleUntil(() -> content() instanceof CouponListFragment));
        // The label comes from the English localization.
        assertEquals("Find highlights", text(button_find_highlights));
        // Recreates the activity through the ActivityController kept in the shadow's "controller"
        // field; get() returns the new Main, so mMain is reassigned and views taken from the old
        // instance are stale.
        mMain = ReflectionHelpers.<ActivityController<Main>>getField(shadowOf(mMain), "controller").recreate().get();
        idleUntil(() -> true);
        assertTrue(menu(button_coupons).isSelected());
        assertEquals("Zürich", text(slide_menu_curent_city_button));
        // The search hint carries the selected city's name.
        assertEquals("Search in Zürich...", ((EditText) menu(editText_search)).getHint().toString());
        assertEquals("3", text(textView_coupon_num));
        assertEquals(View.VISIBLE, menu(frameLayout_coupon_num).getVisibility());
    }
}
