/*
 * Shows one coupon, read from the "uri" argument, as a single row with its title and a localized
 * "valid until" line; the title also goes to the action bar.
 */
package ch.nth.cityhighlights.fragments;

import android.net.Uri;

import java.text.DateFormat;
import java.util.Date;

import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.util.PlistParser;

public class CouponDetailsFragment extends RowFragment {

    public static CouponDetailsFragment newInstance(Uri uri) {
        return newInstance(uri, false);
    }

    public static CouponDetailsFragment newInstance(Uri uri, boolean backstackRemove) {
        return withUri(new CouponDetailsFragment(), uri, backstackRemove);
    }

    /**
     * Runs from onActivityCreated after onCreateView, so getView already holds the inflated row.
     * The expiry value is treated as epoch milliseconds and printed in the device's default date
     * style, giving "<Coupon.ValidUntil text>: <date>".
     */
    @Override
    public void loadViewTitles() {
        Coupon coupon = Coupon.get(getActivity(), getUri(), null);
        String validUntil = PlistParser.getStringProperty(LocalizationLoader.getInstance(getActivity()).getLocalizations(), "Coupon.ValidUntil");
        createCustomActionBar(coupon.getTitle(), false);
        HighlightListAdapter.row(getActivity(), getView(), null, coupon.getTitle(),
                validUntil + ": " + DateFormat.getDateInstance().format(new Date(coupon.getValidUntil())), false, 0, null);
    }
}
