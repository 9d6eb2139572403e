/*
 * Screen titled "Settings.FindInvite" with no list rows; unlike the menu screens, its factory
 * leaves back-stack removal unset.
 */
package ch.nth.cityhighlights.fragments;

public class SelectSocialFragment extends PlainTitleFragment {
    public SelectSocialFragment() {
        super("Settings.FindInvite");
    }

    public static SelectSocialFragment newInstance() {
        return new SelectSocialFragment();
    }
}
