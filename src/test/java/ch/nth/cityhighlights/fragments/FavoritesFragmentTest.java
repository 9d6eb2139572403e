package ch.nth.cityhighlights.fragments;

import static ch.nth.cityhighlights.TestSupport.*;
import static com.google.android.gms.maps.MapTestAccess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingTestAccess;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.activities.LoginActivity;
import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.fragments.FavoritesFragment.FavoriteDisplayOptions;
import ch.nth.cityhighlights.models.user.User;

// Each test starts Main as a user does: the city screen (Zürich), the menu button, then Favorites.
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        startBackend();
    }

    @After
    public void tearDown() throws Exception {
        BillingTestAccess.sell(null, null);
        stopBackend();
    }

    // a backend call with the stored user's session
    private JSONObject api(String method, String path, String body) {
        JSONObject[] answer = new JSONObject[1];
        try {
            AsyncGetISRequestor.request(mContext, method, path, body == null ? null : new JSONObject(body), (s, json) -> answer[0] = json);
            assertTrue(idleUntil(() -> answer[0] != null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return answer[0];
    }

    private void signIn() throws Exception {
        User.signIn(mContext, "demo", api("POST", "/login", "{name:demo,password:demo}").getString("sessionId"));
    }

    private void open() throws Exception {
        mMain = startMain();
        assertTrue(idleUntil(() -> findText(content().getView(), "Zürich") != null));
        clickText(mMain, "Zürich");
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment));
        favorites();
    }

    private void favorites() throws Exception {
        shadowOf(mMain).clickMenuItem(android.R.id.home);
        assertTrue(clickText(mMain, "Favorites"));
        assertTrue(idleUntil(() -> content() instanceof FavoritesFragment && content().getView() != null));
    }

    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View view(int id) {
        return content().getView().findViewById(id);
    }

    private void menu(int id) {
        shadowOf(mMain).clickMenuItem(id);
    }

    private void tab(int id) {
        view(id).performClick();
    }

    private AdapterView<?> list() {
        View highlights = view(R.id.listView_highlight_favorites);
        return (AdapterView<?>) (highlights.getVisibility() == View.VISIBLE ? highlights : view(R.id.listView_coupon_favorites));
    }

    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
            rows.add(text(row(i)));
        return rows;
    }

    // the row's shown texts, joined by " / "
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        String text = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String child = text(((ViewGroup) v).getChildAt(i));
            text += text.isEmpty() || child.isEmpty() ? child : " / " + child;
        }
        return text;
    }

    private List<String> waitRows(String... expected) throws Exception {
        idleUntil(() -> rows().equals(List.of(expected)));
        return rows();
    }

    private void tap(String text) throws Exception {
        idleUntil(() -> rows().contains(text));
        int i = rows().lastIndexOf(text);
        list().performItemClick(row(i), i, i);
    }

    private void delete(String text) {
        row(rows().indexOf(text)).findViewById(R.id.click_remove).performClick();
    }

    private CharSequence dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return d == null ? null : shadowOf(d).getMessage();
    }

    private boolean started(Class<?> activity) {
        return activity.getName().equals(shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    private MapView map() {
        return (MapView) view(R.id.mapView_favorites);
    }

    private static final List<String> HIGHLIGHTS = List.of("My groups", "Your own groups of highlights", "", "My Zurich (2)",
            "City manager groups", "Groups picked by the city manager", "Old Town Classics (3)", "Art in Zurich (2)",
            "City manager's highlights", "Grossmünster", "Kunsthaus Zürich", "Fraumünster", "Top 10 highlights",
            "Chagall Windows", "Grossmünster", "Fraumünster", "Kunsthaus Zürich", "Lindenhof", "Bahnhofstrasse");

    @Test
    public void f1HighlightsList() throws Exception {
        signIn();
        open();
        assertEquals(HIGHLIGHTS, waitRows(HIGHLIGHTS.toArray(new String[0])));
    }

    @Test
    public void f2CouponsTabShowsActiveFavorites() throws Exception {
        signIn();
        api("PUT", "/coupons/2/favorite", "{favorite:true}"); // expired
        api("PUT", "/coupons/4/favorite", "{favorite:true}");
        open();
        tab(R.id.controlButton_FavCoupons);
        assertEquals(List.of("10% off at Café Sprüngli", "Free dessert with fondue"),
                waitRows("10% off at Café Sprüngli", "Free dessert with fondue"));
    }

    // newest first, those without a creation time last
    @Test
    public void f3LocationsNewestFirst() throws Exception {
        signIn();
        api("POST", "/locations", "{cityId:1,title:Old,latitude:47.37,longitude:8.54,timeCreated:" + (System.currentTimeMillis() - 5 * 86400000L) + "}");
        open();
        tab(R.id.controlButton_FavLocations);
        assertEquals(List.of("Hotel", "Old", "Meeting point"), waitRows("Hotel", "Old", "Meeting point"));
    }

    // one marker per place; a highlight in two personal groups counts once (getNonDuplicateHighlights)
    @Test
    public void f4MapMode() throws Exception {
        signIn();
        api("POST", "/groups", "{cityId:1,name:Walk,type:PERSONAL,highlightIds:[h1,h5,h6]}");
        api("POST", "/locations", "{cityId:1,title:Station,latitude:47.3779,longitude:8.5403}");
        open();
        menu(R.id.action_list_map);
        assertTrue(idleUntil(() -> markers(map()).size() == 3)); // h1, h3, h5 + h6
        tapMarker(map(), markers(map()).get(2));
        assertEquals("Fraumünster\nChagall Windows", ((TextView) window(map())).getText().toString());
        tapMarker(map(), markers(map()).get(2));
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, choice.getItems().length);
        choice.clickOnItem(1);
        assertTrue(idleUntil(() -> content() instanceof HighlightDetailsFragment));
        mMain.onBackPressed();
        assertTrue(idleUntil(() -> content() instanceof FavoritesFragment && content().getView() != null));
        tab(R.id.controlButton_FavCoupons);
        assertTrue(idleUntil(() -> markers(map()).size() == 1));
        tapWindow(map(), markers(map()).get(0));
        assertEquals("10% off at Café Sprüngli", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        tab(R.id.controlButton_FavLocations);
        assertTrue(idleUntil(() -> markers(map()).size() == 2)); // Hotel + Station, Meeting point
        tapWindow(map(), markers(map()).get(0));
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
        tapWindow(map(), markers(map()).get(1));
        assertTrue(idleUntil(() -> content() instanceof NewFavoriteLocationFragment));
    }

    @Test
    public void f5EditModeShowsDeleteControlsAndIgnoresTaps() throws Exception {
        signIn();
        open();
        waitRows(HIGHLIGHTS.toArray(new String[0]));
        menu(R.id.action_favorite_edit);
        assertTrue(idleUntil(() -> row(3).findViewById(R.id.click_remove).getVisibility() == View.VISIBLE));
        tap("Grossmünster");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof FavoritesFragment);
        menu(R.id.action_list_map);
        assertTrue(idleUntil(() -> !shadowOf(mMain).getOptionsMenu().findItem(R.id.action_favorite_edit).isVisible()));
    }

    // an anonymous user gets the login prompt on edit, new group and new location, and nothing else
    @Test
    public void loginGate() throws Exception {
        open();
        waitRows();
        menu(R.id.action_favorite_edit);
        assertEquals("Please log in to use this feature.", dialog());
        assertEquals(-1, rows().indexOf("My Zurich (2)"));
        EditText name = (EditText) view(R.id.editText_add_group_favorites_list);
        name.setText("Mine");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Please log in to use this feature.", dialog());
        tab(R.id.controlButton_FavLocations);
        view(R.id.button_add_favorite_location).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(started(LoginActivity.class));
    }

    // an empty name does nothing
    @Test
    public void f6CreateGroup() throws Exception {
        signIn();
        open();
        waitRows(HIGHLIGHTS.toArray(new String[0]));
        EditText name = (EditText) view(R.id.editText_add_group_favorites_list);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.setText("Lake");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(idleUntil(() -> rows().contains("Lake (0)")));
        assertEquals("", name.getText().toString());
        assertEquals(1, rows().indexOf("Lake (0)") - rows().indexOf("My Zurich (2)"));
    }

    @Test
    public void f7DeleteGroup() throws Exception {
        signIn();
        api("POST", "/groups", "{cityId:1,name:Walk,type:PERSONAL,highlightIds:[h1]}");
        open();
        assertTrue(idleUntil(() -> rows().contains("Walk (1)")));
        menu(R.id.action_favorite_edit);
        idleUntil(() -> row(4).findViewById(R.id.click_remove).getVisibility() == View.VISIBLE);
        delete("Walk (1)");
        assertFalse(rows().contains("Walk (1)"));
        assertTrue(rows().contains("My Zurich (2)"));
        assertTrue(idleUntil(() -> !api("GET", "/cities/1/favorites", null).toString().contains("Walk")));
    }

    // the list's drag-sort controller removes the coupon row (startDrag, then stopDrag with remove)
    @Test
    public void f8RemoveCoupon() throws Exception {
        signIn();
        api("PUT", "/coupons/4/favorite", "{favorite:true}");
        open();
        tab(R.id.controlButton_FavCoupons);
        waitRows("10% off at Café Sprüngli", "Free dessert with fondue");
        DragSortListView list = (DragSortListView) list();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.startDrag(0, DragSortListView.DRAG_POS_X, 0, 0);
        assertTrue(list.stopDrag(true));
        assertEquals(List.of("Free dessert with fondue"), waitRows("Free dessert with fondue"));
        JSONArray coupons = api("GET", "/cities/1", null).getJSONArray("coupons");
        assertFalse(coupons.getJSONObject(0).getBoolean("favorite"));
        assertTrue(coupons.getJSONObject(3).getBoolean("favorite"));
    }

    @Test
    public void f9DeleteLocation() throws Exception {
        signIn();
        open();
        tab(R.id.controlButton_FavLocations);
        waitRows("Hotel", "Meeting point");
        menu(R.id.action_favorite_edit);
        idleUntil(() -> row(0).findViewById(R.id.click_remove).getVisibility() == View.VISIBLE);
        delete("Hotel");
        assertEquals(List.of("Meeting point"), rows());
        assertTrue(idleUntil(() -> !api("GET", "/cities/1/favorites", null).toString().contains("Hotel")));
    }

    private void save(String title) throws Exception {
        assertTrue(idleUntil(() -> content() instanceof NewFavoriteLocationFragment));
        ((EditText) view(R.id.editText_location_title)).setText(title);
        view(R.id.button_save_location).performClick();
        assertTrue(idleUntil(() -> content() instanceof FavoritesFragment && content().getView() != null));
    }

    // at the city centre without a fix; no title saves nothing
    @Test
    public void f10AddLocation() throws Exception {
        signIn();
        open();
        tab(R.id.controlButton_FavLocations);
        waitRows("Hotel", "Meeting point");
        view(R.id.button_add_favorite_location).performClick();
        save("");
        view(R.id.button_add_favorite_location).performClick();
        assertTrue(idleUntil(() -> content() instanceof NewFavoriteLocationFragment));
        assertEquals("47.3769", ((TextView) view(R.id.editText_location_latitude)).getText().toString());
        save("Office");
        assertEquals(List.of("Office", "Hotel", "Meeting point"), waitRows("Office", "Hotel", "Meeting point"));
        assertEquals(3, api("GET", "/cities/1/favorites", null).getJSONArray("locations").length());
    }

    @Test
    public void f11EditLocation() throws Exception {
        signIn();
        open();
        tab(R.id.controlButton_FavLocations);
        waitRows("Hotel", "Meeting point");
        tap("Hotel");
        save("Hotel Zürich");
        assertEquals(List.of("Hotel Zürich", "Meeting point"), waitRows("Hotel Zürich", "Meeting point"));
        assertTrue(api("GET", "/cities/1/favorites", null).toString().contains("Hotel Zürich"));
    }

    private Fragment opened(String row) throws Exception {
        tap(row);
        assertTrue(idleUntil(() -> !(content() instanceof FavoritesFragment)));
        Fragment shown = content();
        mMain.onBackPressed();
        assertTrue(idleUntil(() -> content() instanceof FavoritesFragment && content().getView() != null));
        return shown;
    }

    // the store sells nothing: a group whose token has no price opens with the purchase dialog, without price
    @Test
    public void f12OpenFromLists() throws Exception {
        signIn();
        api("POST", "/groups", "{cityId:1,name:Lake,type:PERSONAL}");
        open();
        assertTrue(idleUntil(() -> rows().contains("Lake (0)")));
        assertTrue(opened("Grossmünster") instanceof HighlightDetailsFragment);
        tap("Lake (0)");
        assertEquals("This group has no highlights yet.", dialog());
        Fragment group = opened("Old Town Classics (3)");
        assertTrue(group.getArguments().getBoolean("open.dialog"));
        assertEquals("", group.getArguments().getString("price"));
        assertEquals("Buy this group for ?", dialog());
        tab(R.id.controlButton_FavCoupons);
        waitRows("10% off at Café Sprüngli");
        assertTrue(opened("10% off at Café Sprüngli") instanceof CouponDetailsFragment);
    }

    // F:1466-1472: a priced token opens without dialog and passes its price; a token without price opens the dialog
    @Test
    public void groupPriceRule() throws Exception {
        BillingTestAccess.sell("group_premium_1", "CHF 3.00");
        open();
        assertTrue(idleUntil(() -> rows().contains("Old Town Classics (3) / CHF 3.00")));
        Fragment paid = opened("Old Town Classics (3) / CHF 3.00");
        assertFalse(paid.getArguments().getBoolean("open.dialog"));
        assertEquals("CHF 3.00", paid.getArguments().getString("price"));
        assertNull(dialog());
        assertTrue(opened("Art in Zurich (2)").getArguments().getBoolean("open.dialog"));
    }

    @Test
    public void f13Info() throws Exception {
        open();
        menu(R.id.action_info);
        assertTrue(idleUntil(() -> content() instanceof InfoTextFragment
                && findText(content().getView(), "Keep your favorite highlights, coupons and places here.") != null));
    }

    @Test
    public void f14MapTypeKept() throws Exception {
        open();
        menu(R.id.action_list_map);
        assertTrue(idleUntil(() -> googleMap(map()).getMapType() == GoogleMap.MAP_TYPE_NORMAL && view(R.id.imageButton_change_map_type).isSelected()));
        view(R.id.imageButton_change_map_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap(map()).getMapType());
        favorites();
        assertTrue(idleUntil(() -> googleMap(map()).getMapType() == GoogleMap.MAP_TYPE_SATELLITE));
        assertFalse(view(R.id.imageButton_change_map_type).isSelected());
    }

    // a session the backend does not know
    @Test
    public void f15UnknownSessionOpensLogin() throws Exception {
        mMain = startMain();
        assertTrue(idleUntil(() -> findText(content().getView(), "Zürich") != null));
        clickText(mMain, "Zürich");
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment));
        User.signIn(mContext, "demo", "stale");
        favorites();
        assertTrue(idleUntil(() -> shadowOf(mMain).peekNextStartedActivity() != null));
        assertTrue(started(LoginActivity.class));
    }

    // the tab; back arrow (home goes back) or menu icon (home opens the menu)
    @Test
    public void f16NewInstanceWithTab() throws Exception {
        signIn();
        open();
        Fragment before = content();
        mMain.replaceFragment(FavoritesFragment.newInstance(FavoriteDisplayOptions.LOCATIONS, false), false);
        assertEquals(List.of("Hotel", "Meeting point"), waitRows("Hotel", "Meeting point"));
        assertEquals(R.id.controlButton_FavLocations, ((RadioGroup) view(R.id.radioGroup_favorites)).getCheckedRadioButtonId());
        menu(android.R.id.home);
        assertTrue(idleUntil(() -> content() == before));
        mMain.replaceFragment(FavoritesFragment.newInstance(FavoriteDisplayOptions.COUPONS, true), true);
        assertEquals(List.of("10% off at Café Sprüngli"), waitRows("10% off at Café Sprüngli"));
        menu(android.R.id.home);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.menu_frame).getVisibility());
    }
}
