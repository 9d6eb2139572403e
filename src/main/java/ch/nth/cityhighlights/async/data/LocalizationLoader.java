/*
 * Holds the app's localization dictionary in one instance per process and reads it lazily from a
 * plist file. getContent downloads a locale's plist into internal storage and falls back once to a
 * second URL and locale. After a success it reloads the dictionary from disk for the current
 * locale, then tells the listener. Readers go through getLocalizations, which loads on first use.
 */
package ch.nth.cityhighlights.async.data;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.listeners.FetchModelListener;
import ch.nth.cityhighlights.util.Utils;

public class LocalizationLoader {
    private static final String FALLBACK = "en";
    private static LocalizationLoader sInstance;
    private Context mContext;
    private NSDictionary mLocalizations;

    public static synchronized LocalizationLoader getInstance(Context context) {
        if (sInstance == null)
            sInstance = new LocalizationLoader();
        // Only the application context is kept, so the singleton holds no activity; every call
        // sets it again.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public NSDictionary getLocalizations() {
        // When loading fails the field stays null, so the next call tries again.
        if (mLocalizations == null)
            load(mContext, Utils.getCurrentLocaleStr(mContext));
        return mLocalizations;
    }

    // the downloaded file of the locale, else the downloaded English one, else the shipped English copy
    public void load(Context context, String locale) {
        File file = file(context, locale);
        if (!file.exists())
            file = file(context, FALLBACK);
        // For the locale "de", say, with no localization_de.plist but a downloaded
        // localization_en.plist, the English download is read; with neither file, the English copy
        // in the assets is read.
        try (InputStream in = file.exists() ? new FileInputStream(file) : context.getAssets().open("localization/" + FALLBACK + ".plist")) {
            // The cast expects a dictionary at the plist's root; any failure is only logged and
            // the previous dictionary is kept.
            mLocalizations = (NSDictionary) PropertyListParser.parse(in);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    private static File file(Context context, String locale) {
        return new File(context.getFilesDir(), "localization_" + locale + ".plist");
    }

    public void getContent(Context context, String localePath, final String fallbackPath, String locale, final String fallbackLocale,
                           final FetchModelListener listener) {
        final Context app = context.getApplicationContext();
        final File target = file(app, locale);
        AsyncGetISRequestor.download(localePath, target, (status, json) -> {
            if (status == 200) {
                // Reloads for the device's current locale rather than the one just downloaded, so
                // after a fallback download the locale's own file, if present, still wins over
                // English.
                load(app, Utils.getCurrentLocaleStr(app));
                listener.onModelAvailable(target);
            } else if (fallbackPath != null) {
                // The retry passes a null fallback, so one getContent call makes at most two
                // downloads.
                getContent(app, fallbackPath, null, fallbackLocale, null, listener);
            } else {
                listener.onModelNotAvailable();
            }
        });
    }
}
