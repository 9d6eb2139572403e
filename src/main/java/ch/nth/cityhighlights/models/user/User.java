/*
 * Keeps the signed-in user's name and session id in the private "user" preferences file, and
 * rebuilds an immutable User from it on each getUser call. signIn writes both keys and logOut
 * clears the file. A user counts as registered exactly when a session id is stored.
 */
package ch.nth.cityhighlights.models.user;

import android.content.Context;
import android.content.SharedPreferences;

import ch.nth.cityhighlights.util.Constants.UserTypes;

public class User {
    private final String mName;
    private final String mSessionId;

    private User(String name, String sessionId) {
        mName = name;
        mSessionId = sessionId;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    // the signed-in user, or an anonymous one (no name, no session)
    public static User getUser(Context context) {
        SharedPreferences p = prefs(context);
        return new User(p.getString("name", null), p.getString("sessionId", null));
    }

    public static void signIn(Context context, String name, String sessionId) {
        // apply writes to disk asynchronously, but later getUser calls on the same preferences
        // already see the change.
        prefs(context).edit().putString("name", name).putString("sessionId", sessionId).apply();
    }

    public static void logOut(Context context) {
        prefs(context).edit().clear().apply();
    }

    public String getUserType() {
        // Only the session id decides the type; a stored name without a session still counts as
        // anonymous.
        return (mSessionId == null ? UserTypes.ANONYMOUS : UserTypes.REGISTERED).name();
    }

    public String getSessionId() { return mSessionId; }
}
