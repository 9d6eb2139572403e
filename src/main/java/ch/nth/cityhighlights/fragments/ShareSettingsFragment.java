/*
 * Screen titled "Settings.ShareSettings" with no rows and no factory method.
 */
package ch.nth.cityhighlights.fragments;

public class ShareSettingsFragment extends PlainTitleFragment {
    public ShareSettingsFragment() {
        super("Settings.ShareSettings");
    }
}
