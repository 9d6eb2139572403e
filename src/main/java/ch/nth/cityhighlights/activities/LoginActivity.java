/*
 * Shows a sign-in form whose title, field hints and button text come from the localization
 * dictionary read once in onCreate. The button posts the typed name and password as a JSON object
 * to the server's "/login" path. A 200 answer carrying a JSON object stores the session through
 * User.signIn and closes the screen; any other answer shows the localized failure toast.
 */
package ch.nth.cityhighlights.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.dd.plist.NSDictionary;

import org.json.JSONObject;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.async.AsyncGetISRequestor;
import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.user.User;
import ch.nth.cityhighlights.util.PlistParser;
import ch.nth.cityhighlights.util.Utils;

public class LoginActivity extends Activity {
    private EditText mName, mPassword;
    private NSDictionary mLocalizations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLocalizations = LocalizationLoader.getInstance(this).getLocalizations();
        // The one "Settings.LogIn" string serves as both the screen title and the button label.
        String signIn = PlistParser.getStringProperty(mLocalizations, "Settings.LogIn");
        setTitle(signIn);
        mName = findViewById(R.id.login_name);
        mName.setHint(PlistParser.getStringProperty(mLocalizations, "Login.Username"));
        mPassword = findViewById(R.id.login_password);
        mPassword.setHint(PlistParser.getStringProperty(mLocalizations, "Login.Password"));
        Button button = findViewById(R.id.login_button);
        button.setText(signIn);
        button.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        final String name = mName.getText().toString();
        try {
            // JSONObject.put declares a checked JSONException, which is why the request sits in
            // this try; a failure here is only logged and no request goes out.
            JSONObject body = new JSONObject().put("name", name).put("password", mPassword.getText().toString());
            AsyncGetISRequestor.request(this, "POST", "/login", body, (status, json) -> {
                // The callback runs on the main thread and status 0 means no answer at all; a
                // missing sessionId gives optString's empty string, not null.
                if (status == 200 && json != null) {
                    User.signIn(this, name, json.optString("sessionId"));
                    finish();
                } else {
                    Utils.doToast(this, PlistParser.getStringProperty(mLocalizations, "Login.Failed"));
                }
            });
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }
}
