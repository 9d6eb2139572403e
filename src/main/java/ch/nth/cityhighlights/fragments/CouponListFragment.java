/*
 * Lists the titles of the coupons for the city saved as selected in preferences, and opens a
 * coupon's details on tap. The loaded list is stored so that tap positions index the same coupons
 * that are shown.
 */
package ch.nth.cityhighlights.fragments;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

public class CouponListFragment extends PlainTitleFragment {
    private List<Coupon> mCoupons;

    public CouponListFragment() {
        super("Menu.Coupons");
    }

    public static CouponListFragment newInstance() {
        return root(new CouponListFragment());
    }

    @Override
    List<String> rows() {
        mCoupons = Coupon.getAll(getActivity(), Coupon.getContentUriByCityId(getActivity(),
                PreferenceHelper.instance(getActivity()).getSelectedCityId()), null);
        List<String> rows = new ArrayList<String>();
        for (Coupon coupon : mCoupons)
            rows.add(coupon.getTitle());
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position equals the index in mCoupons because rows were added in the same order.
        replaceFragment(CouponDetailsFragment.newInstance(
                Coupon.getCouponWithCouponIdUri(getActivity(), mCoupons.get(position).getCouponId())), false);
    }
}
