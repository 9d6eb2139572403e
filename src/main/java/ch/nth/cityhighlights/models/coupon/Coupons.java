/*
 * Filters coupons to those still valid by comparing each validUntil with the current time in
 * milliseconds, keeping the input order.
 */
package ch.nth.cityhighlights.models.coupon;

import java.util.ArrayList;
import java.util.List;

public class Coupons {
    // the coupons whose validUntil is not past now
    public static List<Coupon> getActiveCoupons(List<Coupon> coupons) {
        long now = System.currentTimeMillis();
        List<Coupon> active = new ArrayList<>();
        for (Coupon c : coupons) {
            // A coupon whose validUntil equals the current millisecond is still kept.
            if (c.getValidUntil() >= now) {
                active.add(c);
            }
        }
        return active;
    }
}
