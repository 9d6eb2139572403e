/*
 * Bound clients register a step listener and call runDownload. runDownload collects the picture
 * paths stored for the selected city's highlights and coupons and starts one file download per
 * path. Each finished download reports one step out of the total to every listener. A generation
 * counter, bumped by cancelAll, turns callbacks from cancelled runs into no-ops, and each run
 * starts by cancelling the previous one.
 */
package ch.nth.cityhighlights.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.data.SettingsLoader;
import ch.nth.cityhighlights.listeners.GenericStepListener;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;
import okhttp3.Call;

// Downloads every picture of the selected city's highlights and coupons for offline use.
public class AllDataService extends Service {
    /**
     * A local binder: clients call getService on it to reach this instance directly.
     */
    private final IBinder mBinder = new DataDownloadBinder();
    private final List<GenericStepListener> mListeners = new ArrayList<>();
    private final List<Call> mCalls = new ArrayList<>();
    /**
     * mGeneration identifies the current run; mStep counts the downloads that run has finished.
     */
    private int mGeneration, mStep;

    public class DataDownloadBinder extends Binder {
        public AllDataService getService() {
            return AllDataService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void addGenericStepListener(GenericStepListener listener) {
        // A duplicate is ignored, so a listener hears each step once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void runDownload() {
        // Cancelling first bumps the generation, so stragglers from an earlier run cannot advance
        // this run's count.
        cancelAll();
        int cityId = PreferenceHelper.instance(this).getIntPreference("city_higlihts_shared_preference", "selected.city.id");
        List<String> pictures = new ArrayList<>();
        for (HItem highlight : HItem.getAll(this, HItem.getContentUriByCityId(this, cityId), null))
            pictures.add(highlight.getPicture());
        for (Coupon coupon : Coupon.getAll(this, Coupon.getContentUriByCityId(this, cityId), null))
            pictures.add(coupon.getPicture());
        // Null or empty paths are dropped, so they neither start a download nor count toward the
        // total.
        pictures.removeIf(TextUtils::isEmpty);
        // generation is captured after cancelAll, so each callback compares against this run's
        // number.
        final int total = pictures.size(), generation = mGeneration;
        mStep = 0;
        // With nothing to download, no callback will ever report, so listeners get a single 0-of-0
        // step here instead.
        if (total == 0)
            step(0, 0);
        String server = SettingsLoader.getInstance(this).getSettingsValue("serverUrl");
        File root = new File(FileDownloadUtils.getDefaultSaveRootPath());
        for (String picture : pictures) {
            // The file is named by the last path segment under the default download root, so
            // /img/a/p.jpg becomes p.jpg; pictures with the same file name in different folders
            // share one file.
            File target = new File(root, picture.substring(picture.lastIndexOf('/') + 1));
            // a failed file counts as a step too, so the steps always reach the total
            mCalls.add(AsyncGetISRequestor.download(server + picture, target, (status, json) -> {
                // The pre-increment makes the third finished download report step 3 of total.
                if (generation == mGeneration)
                    step(++mStep, total);
            }));
        }
    }

    private void step(int step, int total) {
        // Iterating over a copy lets a listener register another listener during the callback
        // without a ConcurrentModificationException.
        for (GenericStepListener listener : new ArrayList<>(mListeners))
            listener.onStepReceived(step, total);
    }

    public void cancelAll() {
        // Bumping the generation first makes any callback still in flight see a stale number and
        // skip its step.
        mGeneration++;
        for (Call call : mCalls)
            call.cancel();
        mCalls.clear();
    }
}
