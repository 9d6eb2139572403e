/*
 * Common base for the app's fragments. It sets the screen title by calling loadViewTitles when the
 * activity is created, and forwards navigation, progress and coupon-count requests to the Main
 * activity. It also manages location updates: a listener registered by initLocationManagerListener
 * stays active until onStop removes it, and fixes arrive through onLocationFound, which subclasses
 * override.
 */
package ch.nth.cityhighlights.fragments.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ch.nth.cityhighlights.activities.Main;
import ch.nth.cityhighlights.util.Utils;

public abstract class BaseFragment extends Fragment {
    protected boolean mBackstackRemove;
    /**
     * Non-null exactly while updates are registered, which prevents a second registration.
     */
    private LocationListener mLocationListener;

    public void backstackRemove() {
        mBackstackRemove = true;
    }

    public void loadViewTitles() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so subclasses can fill their views here.
        loadViewTitles();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the field lets the next initLocationManagerListener call register again after
        // the fragment restarts.
        if (mLocationListener != null)
            locationManager().removeUpdates(mLocationListener);
        mLocationListener = null;
    }

    protected void setTitleToView(TextView view, String text) {
        view.setText(text);
    }

    protected void createCustomActionBar(String title, boolean settings) {
        getActivity().getActionBar().setTitle(title);
    }

    protected void setHomeAsUpIcon(int drawableRes) {
        main().setHomeAsUpIcon(drawableRes);
    }

    protected void showProgressLayout(boolean show) {
        // The checked cast makes this a no-op in other activities; replaceFragment and
        // setHomeAsUpIcon cast without a check and need Main as the host.
        if (getActivity() instanceof Main)
            main().showProgressLayout(show);
    }

    protected void replaceFragment(Fragment fragment, boolean fromMenu) {
        main().replaceFragment(fragment, fromMenu);
    }

    protected void replaceFragment(Fragment fragment) {
        // Treated as a menu navigation by default.
        replaceFragment(fragment, true);
    }

    protected void hideSoftKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void getScreenWakeLock() {
        keepScreenOn(true);
    }

    protected void releaseScreenWakeLock() {
        keepScreenOn(false);
    }

    /**
     * Window flags are changed on the UI thread, so the wake-lock helpers may be called from any
     * thread; nothing happens if the fragment is detached.
     */
    private void keepScreenOn(final boolean on) {
        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (on)
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
    }

    protected void displayUnactiveCouponsCount() {
        if (getActivity() instanceof Main)
            main().refreshCouponCount();
    }

    protected void initLocationManagerListener() {
        try {
            // Returns early when already listening or when location permission is missing.
            if (mLocationListener != null || !Utils.hasLocationPermissions())
                return;
            mLocationListener = this::onLocationFound;
            LocationManager manager = locationManager();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
                if (manager.isProviderEnabled(provider))
                    manager.requestLocationUpdates(provider, 10000, 10, mLocationListener);
            // The last known fix is delivered at once, so subclasses need not wait for the first
            // update.
            Location last = getLastKnownLocation();
            if (last != null)
                onLocationFound(last);
        } catch (Exception e) {
            // Any exception is logged and not rethrown.
            Utils.doLogException(e);
        }
    }

    protected Location getLastKnownLocation() {
        if (!Utils.hasLocationPermissions())
            return null;
        Location gps = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Prefers the GPS fix and falls back to the network provider; returns null when neither
        // has one or permission is missing.
        return gps != null ? gps : locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    protected void onLocationFound(Location location) {
    }

    private LocationManager locationManager() {
        // Needs an attached activity.
        return (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    private Main main() {
        return (Main) getActivity();
    }
}
