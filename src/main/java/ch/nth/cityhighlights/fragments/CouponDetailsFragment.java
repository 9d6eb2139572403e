package ch.nth.cityhighlights.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.Date;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.adapters.HighlightListAdapter;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.fragments.base.BaseFragment;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.util.PlistParser;

public class CouponDetailsFragment extends BaseFragment {

    public static CouponDetailsFragment newInstance(Uri uri) {
        return newInstance(uri, false);
    }

    public static CouponDetailsFragment newInstance(Uri uri, boolean backstackRemove) {
        CouponDetailsFragment fragment = new CouponDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);
        if (backstackRemove) {
            fragment.backstackRemove();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.row_item, container, false);
    }

    @Override
    public void loadViewTitles() {
        Coupon coupon = Coupon.get(getActivity(), (Uri) getArguments().getParcelable("uri"), null);
        String validUntil = PlistParser.getStringProperty(LocalizationLoader.getInstance(getActivity()).getLocalizations(), "Coupon.ValidUntil");
        createCustomActionBar(coupon.getTitle(), false);
        HighlightListAdapter.row(getActivity(), getView(), null, coupon.getTitle(),
                validUntil + ": " + DateFormat.getDateInstance().format(new Date(coupon.getValidUntil())), false, 0, null);
    }
}
