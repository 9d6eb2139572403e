/*
 * Reads one entry of a property-list dictionary as text, with an empty string standing in for a
 * missing dictionary or key.
 */
package ch.nth.cityhighlights.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class PlistParser {
    public static String getStringProperty(NSDictionary dict, String key) {
        NSObject o = dict == null ? null : dict.objectForKey(key);
        return o == null ? "" : o.toString();
    }
}
