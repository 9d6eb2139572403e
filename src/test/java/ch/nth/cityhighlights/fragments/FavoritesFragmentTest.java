/*
 * End-to-end tests of the favorites screen. setUp signs in against the backend, api() seeds or
 * reads backend data through the app's own requestor, and open() walks Main to a favorites tab.
 * Helpers read rows by building adapter views, and they tap rows with real touch events after
 * scrolling them into view. Every wait goes through until(), so no assertion runs while requests,
 * background tasks or posted main-thread work are still pending.
 */
package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.TestSupport.*;
import static ch.nth.cityhighlights.fragments.FavoritesFragment.FavoriteDisplayOptions.*;
import static com.google.android.gms.maps.MapTestAccess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.android.billingclient.api.BillingTestAccess;
import com.google.android.gms.maps.MapView;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.models.user.User;

// Main as a user starts it (city Zürich, menu button, Favorites), as "demo" unless said otherwise
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    /**
     * DONE is 6, the value of EditorInfo.IME_ACTION_DONE, which the group-name field treats as
     * submit.
     */
    private static final int LOC = R.id.controlButton_FavLocations, CPN = R.id.controlButton_FavCoupons,
            ADD = R.id.button_add_favorite_location, EDIT = R.id.action_favorite_edit, DONE = 6; // IME action
    /**
     * The application context lets user sign-in and API calls run before any activity exists.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        startBackend();
        // org.json accepts unquoted names and values, so the bodies here are written without
        // quotes; the session id returned by /login is what makes every test start as a signed-in
        // user.
        User.signIn(mContext, "demo", api("POST", "/login", "{name:demo,password:demo}").optString("sessionId"));
    }

    @After
    public void tearDown() throws Exception {
        // BillingTestAccess is handed nulls after every test, whether or not that test set a sale,
        // and before the backend stops.
        BillingTestAccess.sell(null, null);
        stopBackend();
    }

    /**
     * Turns a timed-out wait into a failed assertion and an interrupt into an AssertionError, so
     * lambdas and helpers need no throws clause.
     */
    private static void until(BooleanSupplier c) {
        try {
            assertTrue(idleUntil(c));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject api(String method, String path, String body) {
        JSONObject[] json = new JSONObject[1];
        try {
            // The one-element array is a mutable cell that the callback can write from inside a
            // lambda; the status argument is ignored, and a callback that never delivers JSON
            // makes the wait fail on timeout.
            AsyncGetISRequestor.request(mContext, method, path, body == null ? null : new JSONObject(body), (s, j) -> json[0] = j);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        until(() -> json[0] != null);
        return json[0];
    }

    /**
     * The city's favorites as raw JSON text, for substring checks after changes are saved.
     */
    private String saved() { return api("GET", "/cities/1/favorites", null).toString(); }

    /**
     * Opens the slide menu with the home item as a user would, taps the Favorites entry, and waits
     * until that screen has loaded.
     */
    private void favorites() {
        menu(android.R.id.home);
        assertTrue(clickText(mMain, "Favorites"));
        shown(FavoritesFragment.class);
    }

    /**
     * A tab of 0 means no tab is clicked, so the highlights tab the screen opens on is shown.
     * clickText keeps returning false until the city row exists, so it serves as the wait itself.
     */
    private void open(int tab) {
        mMain = startMain();
        until(() -> clickText(mMain, "Zürich"));
        until(() -> content() instanceof FindMyHighlightsFragment);
        favorites();
        if (tab != 0) {
            click(tab);
            shown(FavoritesFragment.class);
        }
    }

    // the screen loaded, as a user waits for it: the spinner gone, no request or background task running and
    // nothing due on the main thread, twice in a row (a task handed to a worker thread counts once it runs)
    private BooleanSupplier loaded() {
        // A fresh counter per call: each quiet check adds 1, and any busy sign (spinner, pool
        // task, HTTP call, pending looper work) resets it to 0. For example, busy, quiet, quiet
        // gives 0, 1, 2 and succeeds on the third check.
        int[] still = {0};
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return () -> (still[0] = mMain.findViewById(R.id.progress_layout).isShown() || tasks.getActiveCount() > 0
                || AsyncGetISRequestor.getClient().dispatcher().runningCallsCount() > 0
                || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : still[0] + 1) >= 2;
    }

    private void shown(Class<?> screen) {
        BooleanSupplier loaded = loaded();
        // Also requires the fragment's view to exist, since a fragment can be placed in the frame
        // before its view is created.
        until(() -> screen.isInstance(content()) && content().getView() != null && loaded.getAsBoolean());
    }
    private Fragment content() { return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame); }
    /**
     * Always searches the current content fragment, so after a screen change the same id finds the
     * new screen's view.
     */
    private <T extends View> T view(int id) { return content().getView().findViewById(id); }
    /**
     * Calls the click listener directly, without touch events, unlike tap and touch.
     */
    private void click(int id) { view(id).performClick(); }
    private void menu(int id) { shadowOf(mMain).clickMenuItem(id); }
    private MapView map() { return view(R.id.mapView_favorites); }
    private ShadowAlertDialog dialog() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()); }

    /**
     * 0 is View.VISIBLE: the highlight list is used while it is visible, and otherwise the coupon
     * list view is read.
     */
    private AdapterView<?> list() {
        AdapterView<?> highlights = view(R.id.listView_highlight_favorites);
        return highlights.getVisibility() == 0 ? highlights : view(R.id.listView_coupon_favorites);
    }

    /**
     * Builds a fresh row from the adapter, not the one on screen, so off-screen rows can be read
     * but not touched.
     */
    private View row(int i) { return list().getAdapter().getView(i, null, list()); }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Gives an empty list while the view has no adapter yet.
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
            rows.add(text(row(i)));
        return rows;
    }

    private static String text(View v) {
        String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            t += text(((ViewGroup) v).getChildAt(i));
        // Joins visible TextView texts depth first, and a hidden view blanks its whole subtree. A
        // group row with a price reads "Old Town Classics (3)CHF 3.00", and a row with no visible
        // text gives an empty entry, as the "||" in highlightsList shows.
        return v.getVisibility() == 0 ? t : "";
    }

    private void rowsAre(String rows) { until(() -> String.join("|", rows()).equals(rows)); }

    // the row shown on screen once the screen has loaded, by its text; its last one, scrolled to on each try
    private View shownRow(String text) {
        BooleanSupplier loaded = loaded();
        View[] row = new View[1];
        // The loaded check runs on every try, so the quiet counter keeps advancing even while the
        // row is still off screen.
        until(() -> {
            boolean still = loaded.getAsBoolean();
            // The last match wins: "Grossmünster" appears in two sections, and the Top 10 entry is
            // the one found.
            int i = rows().lastIndexOf(text);
            if (i < 0)
                return false;
            if ((row[0] = list().getChildAt(i - list().getFirstVisiblePosition())) != null && row[0].getWidth() > 0)
                return still;
            // Scrolls the wanted position into view; the next try finds its child, which is laid
            // out by then.
            list().setSelection(i);
            return false;
        });
        return row[0];
    }

    /**
     * Touching through the window lets the list's own click handling, including its pressed-state
     * delay, decide what happens.
     */
    private void tap(String text) { touch(mMain, shownRow(text)); }

    /**
     * Returns the screen the row opened, so its type or arguments can be checked after going back
     * to the favorites.
     */
    private Fragment opened(String row) {
        tap(row);
        until(() -> !(content() instanceof FavoritesFragment));
        Fragment screen = content();
        mMain.onBackPressed();
        shown(FavoritesFragment.class);
        return screen;
    }

    private void remove(String text) {
        // The remove control has width only once edit mode is on and the row is laid out; the row
        // is looked up again for the touch because the list may rebuild its views.
        until(() -> shownRow(text).findViewById(R.id.click_remove).getWidth() > 0);
        touch(mMain, shownRow(text).findViewById(R.id.click_remove));
    }

    /**
     * String.valueOf turns a missing started intent into "null", so the check simply keeps
     * polling.
     */
    private void loginStarted() { until(() -> String.valueOf(shadowOf(mMain).peekNextStartedActivity()).contains("LoginActivity")); }

    private void save(String title) {
        shown(NewFavoriteLocationFragment.class);
        ((EditText) view(R.id.editText_location_title)).setText(title);
        click(R.id.button_save_location);
        shown(FavoritesFragment.class);
    }

    @Test
    public void highlightsList() {
        open(0);
        // The expected rows are the sections, the demo user's group, city-manager groups and
        // highlights, then the top ten, joined in list order.
        rowsAre("My groups|Your own groups of highlights||My Zurich (2)|City manager groups|Groups picked by the city manager|"
                + "Old Town Classics (3)|Art in Zurich (2)|City manager's highlights|Grossmünster|Kunsthaus Zürich|Fraumünster|"
                + "Top 10 highlights|Chagall Windows|Grossmünster|Fraumünster|Kunsthaus Zürich|Lindenhof|Bahnhofstrasse");
    }

    @Test
    public void activeCoupons() {
        api("PUT", "/coupons/2/favorite", "{favorite:true}"); // expired
        api("PUT", "/coupons/4/favorite", "{favorite:true}");
        open(CPN);
        // Only two rows appear although one favorite coupon was added and one was not, so the
        // backend data must already hold one active favorite coupon.
        rowsAre("10% off at Café Sprüngli|Free dessert with fondue");
    }

    @Test
    public void locationsNewestFirst() {
        api("POST", "/locations", "{cityId:1,title:Old,latitude:47,longitude:8,timeCreated:1}");
        open(LOC);
        // The added location, created with time 1, is expected between the two existing ones.
        rowsAre("Hotel|Old|Meeting point");
    }

    // a marker per place; h1 in two groups counts once (getNonDuplicateHighlights)
    @Test
    public void mapMode() {
        api("POST", "/groups", "{cityId:1,name:Walk,highlightIds:[h1,h5,h6]}");
        api("POST", "/locations", "{cityId:1,title:Station,latitude:47.3779,longitude:8.5403}");
        open(0);
        menu(R.id.action_list_map);
        // Three markers stand for three distinct places, and the edit action is hidden while the
        // map is shown.
        until(() -> markers(map()).size() == 3 && !shadowOf(mMain).getOptionsMenu().findItem(EDIT).isVisible());
        tapMarker(map(), 2);
        // The first tap on marker 2 opens its info window with both highlights at that spot; the
        // second tap gives a choice dialog with those two entries.
        assertEquals("Fraumünster\nChagall Windows", text(window(map())));
        tapMarker(map(), 2);
        assertEquals(2, dialog().getItems().length);
        click(CPN);
        until(() -> markers(map()).size() == 1);
        tapWindow(map(), 0);
        // The coupon window's tap lists the coupon in a dialog.
        assertEquals("10% off at Café Sprüngli", dialog().getItems()[0]);
        click(LOC);
        until(() -> markers(map()).size() == 2); // Station + Hotel, Meeting point
        assertTrue(view(ADD).isShown());
        tapWindow(map(), 0);
        // At the shared location marker, the dialog offers both locations, while the other marker
        // opens the form to edit that location.
        assertEquals(2, dialog().getAdapter().getCount());
        tapWindow(map(), 1);
        shown(NewFavoriteLocationFragment.class);
    }

    // login gate: anonymous edit, new group, new location
    @Test
    public void loginGate() {
        User.logOut(mContext);
        open(0);
        until(() -> rows().contains("No groups yet."));
        menu(EDIT);
        EditText name = view(R.id.editText_add_group_favorites_list);
        name.setText("Mine");
        name.onEditorAction(DONE);
        click(LOC);
        click(ADD);
        // Three dialogs show that the edit action, the new group name and the add-location button
        // are each blocked for an anonymous user.
        assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("Please log in to use this feature.", dialog().getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick(); // OK
        loginStarted();
    }

    @Test
    public void createGroup() {
        open(0);
        until(() -> rows().contains("My Zurich (2)"));
        EditText name = view(R.id.editText_add_group_favorites_list);
        // A DONE on the empty field must create nothing, which the later check that no " (0)" row
        // exists confirms.
        name.onEditorAction(DONE); // empty name: nothing
        name.setText("Lake");
        name.onEditorAction(DONE);
        // The field is cleared once the group has been created and shows up with count 0.
        until(() -> rows().contains("Lake (0)") && name.getText().length() == 0);
        assertFalse(rows().contains(" (0)"));
    }

    // edit mode: taps ignored
    @Test
    public void deleteGroup() {
        api("POST", "/groups", "{cityId:1,name:Walk,highlightIds:[h1]}");
        open(0);
        menu(EDIT);
        // This tap happens in edit mode, and the later check that the favorites screen is still
        // shown proves it opened nothing.
        tap("Grossmünster");
        remove("Walk (1)");
        assertTrue(content() instanceof FavoritesFragment && !rows().contains("Walk (1)"));
        // The row vanishes at once, but the backend deletion is polled for.
        until(() -> !saved().contains("Walk"));
    }

    @Test
    public void removeCoupon() {
        api("PUT", "/coupons/4/favorite", "{favorite:true}");
        open(CPN);
        until(() -> rows().size() == 2);
        menu(EDIT);
        remove("10% off at Café Sprüngli");
        rowsAre("Free dessert with fondue");
        // The substring check relies on the backend writing the favorite field right after the
        // coupon's image field.
        until(() -> api("GET", "/cities/1", null).toString().contains("c1.png\",\"favorite\":false"));
    }

    @Test
    public void deleteLocation() {
        open(LOC);
        menu(EDIT);
        remove("Hotel");
        rowsAre("Meeting point");
        until(() -> !saved().contains("Hotel"));
    }

    // at the city centre; no title: nothing saved
    @Test
    public void addLocation() {
        open(LOC);
        click(ADD);
        // An empty title saves nothing, so exactly one new row, Office, appears at the top.
        save("");
        click(ADD);
        save("Office");
        rowsAre("Office|Hotel|Meeting point");
        // The stored latitude is the city-centre value, because the form starts there.
        assertTrue(saved().contains("Office\",\"address\":\"\",\"latitude\":47.3769"));
    }

    @Test
    public void editLocation() {
        open(LOC);
        tap("Hotel");
        // Tapping a location opens its form for editing, and saving replaces the entry instead of
        // adding one.
        save("Hotel Zürich");
        rowsAre("Hotel Zürich|Meeting point");
        assertTrue(saved().contains("Hotel Zürich"));
    }

    // F:1466-1472: group_premium_1 on sale opens with its price, no dialog; no price: dialog
    @Test
    public void openFromLists() {
        // With this product on sale at this price, the matching group row shows the price and
        // opens directly with it in its arguments.
        BillingTestAccess.sell("group_premium_1", "CHF 3.00");
        api("POST", "/groups", "{cityId:1,name:Lake}");
        open(0);
        assertTrue(opened("Grossmünster") instanceof HighlightDetailsFragment);
        assertEquals("CHF 3.00", opened("Old Town Classics (3)CHF 3.00").getArguments().getString("price"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        opened("Art in Zurich (2)");
        // A group without a price shows a purchase dialog with the price left blank.
        assertEquals("Buy this group for ?", dialog().getMessage());
        // tap, not opened, is used here, because an empty group shows a dialog and the screen does
        // not change.
        tap("Lake (0)");
        assertEquals("This group has no highlights yet.", dialog().getMessage());
        click(CPN);
        assertTrue(opened("10% off at Café Sprüngli") instanceof CouponDetailsFragment);
    }

    @Test
    public void infoOpensHelpText() {
        open(0);
        menu(R.id.action_info);
        until(() -> content() instanceof InfoTextFragment && text(content().getView()).contains("Keep your favorite"));
    }

    @Test
    public void mapTypeKept() {
        open(0);
        menu(R.id.action_list_map);
        until(() -> view(R.id.imageButton_change_map_type).isSelected());
        click(R.id.imageButton_change_map_type);
        // 2 is GoogleMap.MAP_TYPE_SATELLITE; reopening the favorites must restore it on the new
        // map.
        assertEquals(2, type(map()));
        favorites();
        until(() -> type(map()) == 2);
    }

    @Test
    public void unauthorizedStartsLogin() {
        open(0);
        // The session id changes only on the device, so the next backend request is rejected and
        // login should start.
        User.signIn(mContext, "demo", "stale"); // unknown to the backend
        favorites();
        loginStarted();
    }

    private int homeIcon() {
        // Finds the toolbar by the platform's action_bar id and reports the resource id that its
        // navigation icon was created from.
        Toolbar bar = mMain.findViewById(mMain.getResources().getIdentifier("action_bar", "id", "android"));
        return shadowOf(bar.getNavigationIcon()).getCreatedFromResId();
    }

    @Test
    public void newInstanceWithTab() {
        open(0);
        // The boolean decides the home icon: false gives the back arrow and true gives the menu
        // icon, and the tab argument picks which list is shown.
        mMain.replaceFragment(FavoritesFragment.newInstance(LOCATIONS, false), false);
        rowsAre("Hotel|Meeting point");
        assertEquals(R.drawable.ic_action_navigation_back, homeIcon());
        mMain.replaceFragment(FavoritesFragment.newInstance(COUPONS, true), true);
        rowsAre("10% off at Café Sprüngli");
        assertEquals(R.drawable.ic_menu_2, homeIcon());
    }
}
