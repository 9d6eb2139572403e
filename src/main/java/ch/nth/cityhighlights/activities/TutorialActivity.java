/*
 * Shows one padded text view, built in code with no layout resource, holding only the localized
 * "Settings.Tutorial" string, which is also the screen title.
 */
package ch.nth.cityhighlights.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.util.PlistParser;

public class TutorialActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = PlistParser.getStringProperty(LocalizationLoader.getInstance(this).getLocalizations(), "Settings.Tutorial");
        setTitle(title);
        TextView view = new TextView(this);
        view.setText(title);
        // setPadding takes pixels, so this gap gets smaller as screen density rises.
        view.setPadding(32, 32, 32, 32);
        setContentView(view);
    }
}
