/*
 * Robolectric tests of the models' static store and query helpers against CityHighlightsProvider,
 * which is registered under its authority before each test. json() builds objects from alternating
 * key and value arguments, highlight() and coupon() build single records, and selectCity writes
 * the selected city id to the preferences that the current-city, coupon-count and city-manager
 * lookups read. The tests store JSON arrays and then check ordering, filtering by city and
 * favorite flag, grouping and default values.
 */
package ch.nth.cityhighlights.models;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.nth.cityhighlights.models.city.*;
import ch.nth.cityhighlights.models.citymanagers.*;
import ch.nth.cityhighlights.models.country.*;
import ch.nth.cityhighlights.models.coupon.*;
import ch.nth.cityhighlights.models.highlight.favorites.*;
import ch.nth.cityhighlights.models.highlight.results.*;
import ch.nth.cityhighlights.models.locations.*;
import ch.nth.cityhighlights.models.user.*;
import ch.nth.cityhighlights.provider.CityHighlightsProvider;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private final Context mCtx = RuntimeEnvironment.getApplication();

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static JSONObject json(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    private static JSONObject highlight(String id, int city, String title, double rate, boolean fav, double lat) {
        return json("id", id, "cityId", city, "title", title, "latitude", lat, "rate", rate, "favorite", fav);
    }

    private static JSONObject coupon(int id, int city, long validUntil, boolean used, double lat) {
        return json("id", id, "cityId", city, "title", "Coupon " + id, "latitude", lat, "validUntil", validUntil, "used", used, "favorite", true);
    }

    private static List<String> ids(List<HItem> l) {
        return l.stream().map(HItem::getHighlightId).toList();
    }

    private void selectCity(int id) {
        // The preference file and key names are spelled as the code has them.
        PreferenceHelper.instance(mCtx).setIntPreference("city_higlihts_shared_preference", "selected.city.id", id);
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(CityHighlightsProvider.class, CityHighlightsProvider.AUTHORITY);
    }

    @Test
    public void highlightQueries() {
        JSONArray a = new JSONArray();
        // Since i is below 12, the rate is i*0.4: h0 has 0.0 and h11 has 4.4; every third item,
        // h0, h3, h6 and h9, is a favorite.
        for (int i = 0; i < 12; i++) a.put(highlight("h" + i, 1, "Place " + i, i % 12 * 0.4, i % 3 == 0, 47));
        a.put(highlight("big", 1, "Großmünster Church", 4.7, false, 47));
        assertEquals(13, HItem.storeAll(mCtx, 1, a));
        // A city-2 record guards the filtering: "Other Church" must not show up in the city-1
        // queries.
        assertEquals(1, HItem.storeAll(mCtx, 2, new JSONArray().put(highlight("x", 2, "Other Church", 5, true, 46))));
        String[] p = HItem.getQualifiedColumnsForList(true);
        Uri u = HItem.getContentUriByCityId(mCtx, 1);
        // Top ten by descending rate: big (4.7), then h11 down to h3, while h2, h1 and h0 are
        // dropped.
        assertEquals(List.of("big", "h11", "h10", "h9", "h8", "h7", "h6", "h5", "h4", "h3"), ids(HItem.getTopTen(mCtx, u, p)));
        assertEquals(List.of("h0", "h3", "h6", "h9"), ids(HItem.getAllFavorites(mCtx, true, u, p)));
        // Upper-case query: title matching ignores case.
        assertEquals(List.of("big"), ids(HItem.getAllByTitle(mCtx, "CHURCH", u, p)));
        // "ace 1" matches inside "Place 1", "Place 10" and "Place 11", including the space.
        assertEquals(List.of("h1", "h10", "h11"), ids(HItem.getAllByTitle(mCtx, "ace 1", u, p)));
        assertTrue(HItem.getAllByTitle(mCtx, "zzz", u, p).isEmpty());
    }

    @Test
    public void groups() {
        HItem.storeAll(mCtx, 1, new JSONArray().put(highlight("a", 1, "A", 1, false, 1)).put(highlight("b", 1, "B", 2, false, 1)));
        // The personal group lists b, a and the unknown id "gone"; the city manager group has a
        // token but no highlight ids.
        JSONArray g = new JSONArray().put(json("id", 1, "cityId", 1, "type", "PERSONAL", "highlightIds", new JSONArray().put("b").put("a").put("gone")))
                .put(json("id", 2, "cityId", 1, "type", "CITY_MANAGER", "token", "t1"));
        // Group 3 belongs to city 2 and must not appear in the city-1 results.
        assertEquals(2, HFavoritesGroup.storeAll(mCtx, 1, g));
        HFavoritesGroup.store(mCtx, json("id", 3, "cityId", 2, "type", "PERSONAL"));
        String[] p = HFavoritesGroup.getQualifiedColumnsForList();
        Uri u = HFavoritesGroup.getContentUriByCityId(mCtx, 1);
        List<HFavoritesGroup> personal = HFavoritesGroup.getAllPersonal(mCtx, u, p);
        assertEquals(1, personal.size());
        assertEquals(List.of("b", "a", "gone"), personal.get(0).getHighlights());
        // The raw id list keeps "gone", while the resolved list drops it and keeps the order b, a.
        assertEquals(List.of("b", "a"), ids(personal.get(0).getHighlightList(mCtx)));
        List<HFavoritesGroup> cm = HFavoritesGroup.getAllCityManagers(mCtx, u, p);
        assertEquals("t1", cm.get(0).getToken());
        assertTrue(cm.get(0).getHighlights().isEmpty());
    }

    @Test
    public void coupons() {
        long now = System.currentTimeMillis();
        // Coupon 2 expired a minute ago and coupon 3 is used, both in city 1; coupon 4 belongs to
        // city 2.
        Coupon.storeAll(mCtx, 1, new JSONArray().put(coupon(1, 1, now + 60000, false, 1)).put(coupon(2, 1, now - 60000, false, 1)).put(coupon(3, 1, now + 60000, true, 2)));
        Coupon.storeAll(mCtx, 2, new JSONArray().put(coupon(4, 2, now + 60000, false, 1)));
        List<Coupon> all = Coupon.getAllFavorites(mCtx, true, Coupon.getContentUriByCityId(mCtx, 1), Coupon.getQualifiedColumnsForCouponList(true));
        // The active list drops the expired coupon but keeps the used one.
        assertEquals(List.of(1, 3), Coupons.getActiveCoupons(all).stream().map(Coupon::getCouponId).toList());
        // With no city selected, nothing is counted.
        assertEquals(0, Coupon.getUnusedCount(mCtx));
        selectCity(1);
        // City 1 counts coupons 1 and 2 as unused, since the expired one still counts; city 2
        // counts only coupon 4.
        assertEquals(2, Coupon.getUnusedCount(mCtx));
        selectCity(2);
        assertEquals(1, Coupon.getUnusedCount(mCtx));
    }

    @Test
    public void locations() {
        FavoriteLocation.storeAll(mCtx, new JSONArray().put(json("id", "x")));
        FavoriteLocation.storeAll(mCtx, new JSONArray().put(json("id", "a", "latitude", 1.0, "longitude", 2.0, "timeCreated", JSONObject.NULL)));
        FavoriteLocation l = new FavoriteLocation();
        l.setId("b");
        l.setLatitude(1.0);
        l.setLongitude(2.0);
        // The same object is reused for "c", which keeps longitude 2 and the creation time but
        // moves to latitude 3.
        l.setTimeCreated(new java.sql.Date(1000L));
        FavoriteLocation.store(mCtx, l);
        l.setId("c");
        l.setLatitude(3.0);
        FavoriteLocation.store(mCtx, l);
        List<FavoriteLocation> all = FavoriteLocation.getAllActive(mCtx, FavoriteLocation.PROJECTION_LIST);
        assertEquals(3, all.size());
        // Location "a" was stored with a JSON null time, which comes back as null; "b" keeps its
        // 1000 ms time.
        assertNull(all.get(0).getTimeCreated());
        assertEquals(1000L, all.get(1).getTimeCreated().getTime());
        // Sorting by descending id gives c, b, a; c at latitude 3 forms one group and b and a,
        // sharing 1 and 2, form the other.
        all.sort((x, y) -> y.getId().compareTo(x.getId()));
        List<FavoriteLocations> groups = FavoriteLocation.sortFavoriteLocations(all);
        assertEquals(2, groups.size());
        assertEquals(List.of(1, 2), groups.stream().map(x -> x.getLocations().size()).toList());
    }

    @Test
    public void groupingByPlace() {
        HItem.storeAll(mCtx, 1, new JSONArray().put(highlight("a", 1, "A", 1, false, 1)).put(highlight("b", 1, "B", 1, false, 2)).put(highlight("c", 1, "C", 1, false, 1)));
        // a and c share latitude 1 while b is at 2, so there are two groups with a and c first.
        List<HItems> g = HighlightGroupHolder.instance().sortHighlights(HItem.getAll(mCtx, HItem.getContentUriByCityId(mCtx, 1), null));
        assertEquals(2, g.size());
        assertEquals(List.of("a", "c"), ids(g.get(0).getData()));
        // Coupons at latitudes 5, 6 and 5 form two groups; the second item of the first group is
        // coupon 3.
        Coupon.storeAll(mCtx, 1, new JSONArray().put(coupon(1, 1, 0, false, 5)).put(coupon(2, 1, 0, false, 6)).put(coupon(3, 1, 0, false, 5)));
        List<HItems> cg = HighlightGroupHolder.instance().sortCouponHighlights(mCtx, Coupon.getAll(mCtx, Coupon.getContentUriByCityId(mCtx, 1), null));
        assertEquals(2, cg.size());
        HItem i = cg.get(0).getData().get(1);
        assertEquals(3, i.getCoupon().getCouponId());
        assertEquals("Coupon 3", i.getTitle());
        // The wrapping item carries the coupon itself, its title and its location.
        assertEquals(5, i.getLocation().latitude, 0);
    }

    @Test
    public void currentCity() {
        // City 2 and, below, country 2 are stored without names.
        City.storeAll(mCtx, new JSONArray().put(json("id", 1, "countryId", 1, "name", "Zürich", "nameEn", "Zurich"))
                .put(json("id", 2, "countryId", 2)));
        Country.store(mCtx, json("id", 1, "name", "Switzerland"));
        Country.store(mCtx, json("id", 2));
        HItem.storeAll(mCtx, 1, new JSONArray().put(highlight("h1", 1, "A", 1, false, 1)));
        CityManager.store(mCtx, 1, json("id", 5, "cityId", 1, "name", "Anna", "highlightIds", new JSONArray().put("h1")));
        CityManager.store(mCtx, 2, null);
        // With no city selected, there is no current city.
        assertNull(City.getCurrentCity(mCtx, City.PROJECTION_CITY_LIST));
        selectCity(1);
        assertEquals("Zurich", City.getCurrentCity(mCtx, City.PROJECTION_ALL_DATA).getNameEn());
        // The country lookup follows the selected city: Switzerland here, country 2 after city 2
        // is selected.
        assertEquals("Switzerland", Country.get(mCtx, Country.getContentUri(mCtx), Country.PROJECTION_COUNTRY_LIST).getName());
        assertEquals(List.of("h1"), ids(CityManager.getCurrentCityManager(mCtx, CityManager.PROJECTION_ALL_DATA).getHighlights(mCtx)));
        selectCity(2);
        assertEquals(2, City.getCurrentCity(mCtx, City.PROJECTION_CITY_LIST).getCityId());
        assertEquals(2, Country.get(mCtx, Country.getContentUri(mCtx), Country.PROJECTION_COUNTRY_LIST).getCountryId());
        // City 2's manager was stored as null, so no current manager is found.
        assertNull(CityManager.getCurrentCityManager(mCtx, CityManager.PROJECTION_ALL_DATA));
    }

    @Test
    public void user() {
        // A user who has never signed in reads as anonymous; signing in makes them registered with
        // the given session, and logging out makes them anonymous again.
        assertEquals("ANONYMOUS", User.getUser(mCtx).getUserType());
        User.signIn(mCtx, "demo", "s-1");
        assertEquals("REGISTERED", User.getUser(mCtx).getUserType());
        assertEquals("s-1", User.getUser(mCtx).getSessionId());
        User.logOut(mCtx);
        assertEquals("ANONYMOUS", User.getUser(mCtx).getUserType());
    }
}
