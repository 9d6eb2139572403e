/*
 * Stores and reads the time of the last full data download as a long under a single key in the
 * private "download_timer" preferences file. instance returns the same shared object whatever
 * context is given. Every call reads or writes preferences directly, so the object holds no state
 * of its own.
 */
package ch.nth.cityhighlights.models;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadTimerHolder {
    private static final DownloadTimerHolder sInstance = new DownloadTimerHolder();
    private static final String KEY = "last.all.data.downloaded";

    public static DownloadTimerHolder instance(Context context) {
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("download_timer", Context.MODE_PRIVATE);
    }

    public void setLastAllDataDownloadedTimestamp(Context context, long millis) {
        prefs(context).edit().putLong(KEY, millis).apply();
    }

    public long getLastAllDataDownloadedTimestamp(Context context) {
        // Returns 0 when no download time has been saved yet.
        return prefs(context).getLong(KEY, 0L);
    }
}
