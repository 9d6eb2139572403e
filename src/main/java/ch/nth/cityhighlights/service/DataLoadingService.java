/*
 * Every request goes through get, which tags it with the current generation and drops answers that
 * arrive after cancelDownload. A city download is a chain: the city request stores the city, its
 * country, manager, highlights and coupons, then requests the city's favorites, and only the end
 * of that chain calls finish. Each stored row counts as one progress step. finish clears the
 * in-progress flags and reports the command with its HTTP status, or 0 when storing failed.
 */
package ch.nth.cityhighlights.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.fragments.base.BaseGPSListenerFragment;
import ch.nth.cityhighlights.models.DownloadTimerHolder;
import ch.nth.cityhighlights.models.city.City;
import ch.nth.cityhighlights.models.citymanagers.CityManager;
import ch.nth.cityhighlights.models.country.Country;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.favorites.HFavoritesGroup;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.models.locations.FavoriteLocation;
import ch.nth.cityhighlights.provider.CityHighlightsProvider;
import ch.nth.cityhighlights.util.Utils;
import okhttp3.Call;

// Downloads from the backend, stores through the models and reports to the bound fragments on the main thread.
public class DataLoadingService extends Service {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DOWNLOAD_INTERVAL = 24 * 60 * 60 * 1000L;
    private final IBinder mBinder = new DataDownloadBinder();
    private final List<BaseGPSListenerFragment> mListeners = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    /**
     * Each flag is set when its kind of download starts and is cleared by finish or
     * cancelDownload.
     */
    private boolean mCityDataInProgress, mPeriodicInProgress;
    /**
     * mStep is reset for each city download and grows by the rows stored, so its final value is
     * the total row count.
     */
    private int mGeneration, mStep;

    public class DataDownloadBinder extends Binder {
        public DataLoadingService getService() {
            return DataLoadingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service lives through binding; a start command is not redelivered after the process
        // is killed.
        return START_NOT_STICKY;
    }

    public void addDataServiceListener(BaseGPSListenerFragment listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeDataServiceListener(BaseGPSListenerFragment listener) {
        mListeners.remove(listener);
    }

    public boolean isDownloadCityDataInProgress() {
        return mCityDataInProgress;
    }

    public boolean isPeriodicDownloadInProgress() {
        return mPeriodicInProgress;
    }

    public void clearDownloadTimer() {
        // A timestamp of 0 lets the next tryDownloadAll through regardless of the day limit.
        DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, 0L);
    }

    public void cancelDownload() {
        // With the generation bumped, the callbacks of cancelled calls return before storing or
        // reporting, so a cancellation sends no finish message.
        mGeneration++;
        for (Call call : mCalls)
            call.cancel();
        mCalls.clear();
        mCityDataInProgress = mPeriodicInProgress = false;
    }

    public void downloadAllByCities(int cityId, int command) {
        // The flag is set before the request, so isDownloadCityDataInProgress is true at once.
        mCityDataInProgress = true;
        downloadCity(cityId, command, false);
    }

    // skipped without a message while the last all-data download is less than a day old
    public void tryDownloadAll(int cityId, int command) {
        // Example: a last download 3,600,000 ms ago is below 86,400,000, so the call returns
        // without downloading.
        if (System.currentTimeMillis() - DownloadTimerHolder.instance(this).getLastAllDataDownloadedTimestamp(this) < DOWNLOAD_INTERVAL)
            return;
        mPeriodicInProgress = true;
        downloadCity(cityId, command, true);
    }

    public void getFavoritesGroupsByCity(final int cityId, final int command, final boolean report) {
        get("/cities/" + cityId + "/favorites", command, json -> {
            // With report false, the caller hears nothing on success, but get still reports an
            // error status.
            storeFavorites(cityId, json);
            if (report)
                finish(command, 200);
        });
    }

    public void downloadCities(final int command) {
        get("/cities", command, json -> {
            // mStep is not reset here, so the cities' stored row count continues from any earlier
            // count.
            steps(City.storeAll(this, json.getJSONArray("cities")));
            finish(command, 200);
        });
    }

    private void downloadCity(final int cityId, final int command, final boolean periodic) {
        // The city step stores its five parts before the favorites request is sent, so progress
        // counts city rows first. A missing city, country, highlights or coupons key throws, and
        // get turns that into status 0.
        mStep = 0;
        get("/cities/" + cityId, command, json -> {
            // one city, stored over its old row (City.storeAll would replace the whole list)
            steps(CityHighlightsProvider.storeJson(this, null, "cities", new JSONArray().put(json.getJSONObject("city")))
                    + Country.store(this, json.getJSONObject("country"))
                    + CityManager.store(this, cityId, json.optJSONObject("cityManager"))
                    + HItem.storeAll(this, cityId, json.getJSONArray("highlights"))
                    + Coupon.storeAll(this, cityId, json.getJSONArray("coupons")));
            get("/cities/" + cityId + "/favorites", command, favorites -> {
                storeFavorites(cityId, favorites);
                // Only the periodic path stamps the time, so an explicit downloadAllByCities does
                // not push back the next daily download.
                if (periodic)
                    DownloadTimerHolder.instance(this).setLastAllDataDownloadedTimestamp(this, System.currentTimeMillis());
                // finish comes only after the favorites are stored, so listeners get one message
                // for the whole chain; an error in either request ends the chain early through
                // get.
                finish(command, 200);
            });
        });
    }

    private void storeFavorites(int cityId, JSONObject json) throws Exception {
        // A missing groups or locations array throws, which get reports as status 0.
        // FavoriteLocation.storeAll replaces every stored location.
        steps(HFavoritesGroup.storeAll(this, cityId, json.getJSONArray("groups"))
                + FavoriteLocation.storeAll(this, json.getJSONArray("locations")));
    }

    // GET path; a 200 answer goes to store (on the main thread), anything else ends the request with its status
    private void get(String path, final int command, final AsyncGetISRequestor.JsonStore store) {
        // Captured when the request is sent, so an answer that arrives after cancelDownload is
        // ignored.
        final int generation = mGeneration;
        // Calls stay listed until finish or cancelDownload clears the list.
        mCalls.add(AsyncGetISRequestor.request(this, "GET", path, null, (status, json) -> {
            if (generation != mGeneration)
                return;
            if (status == 200 && json != null) {
                try {
                    // The return skips finish: the store decides whether and when to report, which
                    // lets downloadCity chain a second request.
                    store.store(json);
                    return;
                } catch (Exception e) {
                    Utils.doLogException(e);
                    // A storing failure is reported as status 0, apart from any HTTP status.
                    status = 0;
                }
            }
            // A non-200 status, a missing body and a storing error all end the request here.
            finish(command, status);
        }));
    }

    private void steps(int count) {
        // Each step is reported separately, so storing 3 rows at step 5 sends 6, 7 and 8.
        for (int i = 0; i < count; i++) {
            mStep++;
            for (BaseGPSListenerFragment listener : new ArrayList<>(mListeners))
                listener.onDataServiceProgressStepChanged(mStep);
        }
    }

    private void finish(int command, int status) {
        // The finished calls are dropped, so a later cancelDownload has nothing left to cancel.
        mCalls.clear();
        mCityDataInProgress = mPeriodicInProgress = false;
        for (BaseGPSListenerFragment listener : new ArrayList<>(mListeners))
            listener.onDataServiceMessageReceived(command, status);
    }
}
