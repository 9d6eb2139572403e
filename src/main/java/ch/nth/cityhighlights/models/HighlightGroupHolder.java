/*
 * Groups highlights that have exactly the same coordinates into HItems lists. Coupons are first
 * wrapped in HItem objects that carry the coupon's title and position, then grouped the same way.
 * The one shared instance holds no state.
 */
package ch.nth.cityhighlights.models;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.highlight.results.HItems;

public class HighlightGroupHolder {
    private static final HighlightGroupHolder sInstance = new HighlightGroupHolder();

    public static HighlightGroupHolder instance() {
        return sInstance;
    }

    // one HItems per place, in the order the places first appear
    public List<HItems> sortHighlights(List<HItem> highlights) {
        // LatLng compares latitude and longitude by value, so only identical coordinates share a
        // group. For example, items at A, B, A give two groups: A with two items and B with one.
        Map<LatLng, HItems> groups = new LinkedHashMap<>();
        for (HItem h : highlights) {
            groups.computeIfAbsent(h.getLocation(), k -> new HItems()).getData().add(h);
        }
        return new ArrayList<>(groups.values());
    }

    public List<HItems> sortCouponHighlights(Context context, List<Coupon> coupons) {
        List<HItem> items = new ArrayList<>();
        for (Coupon c : coupons) {
            // Each wrapper has no highlight id and holds the coupon itself, which
            // displayPoiListDialog reads when it lists coupons.
            HItem h = new HItem();
            h.setCoupon(c);
            h.setTitle(c.getTitle());
            h.setLatitude(c.getLatitude());
            h.setLongitude(c.getLongitude());
            items.add(h);
        }
        return sortHighlights(items);
    }
}
