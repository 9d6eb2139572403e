/*
 * Reads the bundled settings.plist asset once into a process-wide singleton and answers lookups
 * from the parsed dictionary. Callers get it through getInstance; the Context is used only while
 * parsing and is not kept.
 */
package ch.nth.cityhighlights.async.data;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;

import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

public class SettingsLoader {
    private static SettingsLoader sInstance;
    private NSDictionary mSettings;

    private SettingsLoader(Context context) {
        try (InputStream in = context.getAssets().open("settings.plist")) {
            mSettings = (NSDictionary) PropertyListParser.parse(in);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    public static synchronized SettingsLoader getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SettingsLoader(context);
        return sInstance;
    }

    public String getSettingsValue(String key) {
        return PlistParser.getStringProperty(mSettings, key);
    }

    public boolean getSettingsBoolean(String key, boolean defaultValue) {
        // A missing dictionary, a missing key or a value that is not an NSNumber all yield
        // defaultValue.
        NSObject value = mSettings == null ? null : mSettings.objectForKey(key);
        return value instanceof NSNumber ? ((NSNumber) value).boolValue() : defaultValue;
    }
}
