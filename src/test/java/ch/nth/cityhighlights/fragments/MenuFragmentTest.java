package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.game.GameIntroFragment;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        startBackend();
    }

    @After
    public void tearDown() throws Exception {
        stopBackend();
    }

    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View menu(int id) {
        return mMain.getMenuFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) menu(id)).getText().toString();
    }

    // opens the menu with the home icon if it is closed, then taps the button
    private void tap(int id) {
        if (!mMain.findViewById(R.id.menu_frame).isShown())
            mMain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(menu(id).performClick());
    }

    // demo signs in against the backend (optional), Main starts and the user chooses the city
    private void start(boolean signIn, String city) throws Exception {
        if (signIn) {
            AsyncGetISRequestor.request(mApp, "POST", "/login", new JSONObject().put("name", "demo").put("password", "demo"),
                    (status, json) -> User.signIn(mApp, "demo", json.optString("sessionId")));
            assertTrue(idleUntil(() -> Utils.isUserLoggedIn(mApp)));
        }
        mMain = startMain();
        choose(city);
    }

    private void choose(String city) throws Exception {
        assertTrue(idleUntil(() -> content() instanceof SelectCityFragmentV2 && findText(content().getView(), city) != null));
        assertTrue(clickText(mMain, city));
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment && content().getView() != null
                && city.equals(text(R.id.slide_menu_curent_city_button))));
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // M1: every button opens its screen (with the city's items), closes the menu and shows selected;
    // mistakes: no city manager in Wien and present my highlight offline only toast
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        start(true, "Zürich");
        Object[][] jobs = {
                {R.id.button_present_my_highliht, EditHighlight.class, "Present my highlight"},
                {R.id.button_my_tours, MyToursList.class, "My tours"},
                {R.id.button_coupons, CouponListFragment.class, "Free dessert with fondue"},
                {R.id.button_favorites, FavoritesFragment.class, null},
                {R.id.button_profile, ProfileFragment.class, "Profile"},
                {R.id.button_settings, SettingsFragment.class, null},
                {R.id.button_my_diary, MyTravelDiary.class, "My diary"},
                {R.id.button_meet_and_discuss, MeetAndDiscussFragment.class, "http://127.0.0.1:8089/meet/en/"},
                {R.id.button_blog, BlogFragment.class, "http://127.0.0.1:8089/blog/en/zurich"},
                {R.id.button_city_managers, CityManagerDetailsFragment.class, "Zürich Tourism"},
                {R.id.button_game, GameIntroFragment.class, "Game"},
                {R.id.button_find_highlights, FindMyHighlightsFragment.class, "Chagall Windows"},
                {R.id.slide_menu_curent_city_button, SelectCityFragmentV2.class, "Wien"}};
        for (Object[] job : jobs) {
            tap((Integer) job[0]);
            assertTrue(idleUntil(() -> ((Class<?>) job[1]).isInstance(content()) && content().getView() != null));
            assertFalse(mMain.findViewById(R.id.menu_frame).isShown());
            assertTrue(menu((Integer) job[0]).isSelected());
            View screen = content().getView(), inner = ((ViewGroup) screen).getChildAt(0);
            if (inner instanceof WebView) {
                assertEquals(job[2], shadowOf((WebView) inner).getLastLoadedUrl());
                Map<String, String> headers = shadowOf((WebView) inner).getLastAdditionalHttpHeaders();
                assertEquals(User.getUser(mApp).getSessionId(), headers.get("X-sessionId"));
                assertEquals("1", headers.get("X-ChCountryId"));
                assertEquals("1", headers.get("X-ChCityId"));
            } else if (job[2] != null)
                assertTrue((String) job[2], idleUntil(() -> findText(screen, (String) job[2]) != null));
        }
        choose("Wien");
        tap(R.id.button_city_managers);
        assertTrue(idleUntil(() -> "This city has no city manager.".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.button_present_my_highliht);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> true);
        assertTrue(content() instanceof FindMyHighlightsFragment);
    }

    // M2: remove ads starts the purchase; the store stand-in answers unpaid and the button stays
    @Test
    public void removeAdsStaysUnpaid() throws Exception {
        start(false, "Zürich");
        tap(R.id.button_remove_ads);
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("CityHighlights").stream()
                .anyMatch(l -> l.msg.equals("purchase finished: 1"))));
        assertFalse(Utils.isPremiumUser());
        assertTrue(menu(R.id.button_remove_ads).isShown());
        assertTrue(content() instanceof FindMyHighlightsFragment);
    }

    // M3: search (any case) lists matching highlights and coupons in two sections with distances, a tap
    // opens the details; no match shows the no-results text; an emptied field and cancel bring the menu back
    @Test
    public void searchFindsHighlightsAndCoupons() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3701);
        here.setLongitude(8.5441);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start(false, "Zürich");
        EditText search = (EditText) menu(R.id.editText_search);
        assertEquals("Search in Zürich...", search.getHint().toString());
        tap(R.id.editText_search);
        search.setText("KUNSTHAUS");
        ListView list = (ListView) menu(R.id.pinnedHeaderListView_search);
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 4));
        for (String shown : new String[]{"Highlights", "Kunsthaus Zürich", "Coupons", "Free entry Kunsthaus"})
            assertNotNull(shown, findText(list, shown));
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString().matches("[1-9]\\d* m"));
        assertTrue(clickText(mMain, "Free entry Kunsthaus"));
        assertTrue(idleUntil(() -> content() instanceof CouponDetailsFragment));
        assertFalse(mMain.findViewById(R.id.menu_frame).isShown());

        tap(R.id.editText_search);
        search.setText("zzz");
        assertTrue(idleUntil(() -> findText(menu(R.id.linearLayout_search_container), "No results") != null));
        search.setText("");
        assertTrue(menu(R.id.scrollView_menu_container).isShown());
        assertFalse(menu(R.id.linearLayout_search_container).isShown());
        search.setText("lind");
        assertTrue(idleUntil(() -> findText(list, "Lindenhof") != null));
        tap(R.id.button_cancel_search);
        assertTrue(menu(R.id.scrollView_menu_container).isShown());
        assertEquals("", search.getText().toString());
    }

    // M4: the badge counts the city's unused coupons (anonymous users see it: coupons are always visible);
    // it is hidden at 0 while the next city's data loads
    @Test
    public void couponBadgeCountsUnusedCoupons() throws Exception {
        start(false, "Zürich");
        assertTrue(menu(R.id.frameLayout_coupon_num).getVisibility() == View.VISIBLE);
        assertEquals("3", text(R.id.textView_coupon_num));
        tap(R.id.slide_menu_curent_city_button);
        assertTrue(idleUntil(() -> findText(content().getView(), "Wien") != null));
        assertTrue(clickText(mMain, "Wien"));
        assertEquals(View.GONE, menu(R.id.frameLayout_coupon_num).getVisibility());
        assertTrue(idleUntil(() -> "Wien".equals(text(R.id.slide_menu_curent_city_button))));
        assertEquals(View.VISIBLE, menu(R.id.frameLayout_coupon_num).getVisibility());
        assertEquals("1", text(R.id.textView_coupon_num));
    }

    // M5: while the city's data loads only city, profile and settings are usable; in the full menu an
    // anonymous user gets the login prompt on a restricted item and the login confirmation on profile
    @Test
    public void menuModesAndAnonymousRule() throws Exception {
        mMain = startMain();
        assertTrue(idleUntil(() -> findText(content().getView(), "Zürich") != null));
        assertTrue(clickText(mMain, "Zürich"));
        for (int id : new int[]{R.id.button_profile, R.id.button_settings})
            assertTrue(menu(id).isEnabled() && menu(id).isFocusable());
        for (int id : new int[]{R.id.button_find_highlights, R.id.button_coupons, R.id.button_favorites})
            assertFalse(menu(id).isEnabled());
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment));
        tap(R.id.button_my_diary);
        assertEquals("Please log in to use this feature.", dialogMessage());
        tap(R.id.button_profile);
        assertEquals("Do you want to log in?", dialogMessage());
        idleUntil(() -> true);
        assertTrue(content() instanceof FindMyHighlightsFragment);
        assertTrue(menu(R.id.button_coupons).isFocusable());
    }

    // M6: labels come from the localization; the selection, city name and badge survive recreation
    @Test
    public void labelsAndStateSurviveRecreation() throws Exception {
        start(true, "Zürich");
        tap(R.id.button_coupons);
        assertTrue(idleUntil(() -> content() instanceof CouponListFragment));
        assertEquals("Find highlights", text(R.id.button_find_highlights));
        assertEquals("Profile", text(R.id.button_profile));
        mMain = ReflectionHelpers.<ActivityController<Main>>getField(shadowOf(mMain), "controller").recreate().get();
        idleUntil(() -> true);
        assertTrue(menu(R.id.button_coupons).isSelected());
        assertEquals("Zürich", text(R.id.slide_menu_curent_city_button));
        assertEquals("3", text(R.id.textView_coupon_num));
        assertEquals(View.VISIBLE, menu(R.id.frameLayout_coupon_num).getVisibility());
    }
}
