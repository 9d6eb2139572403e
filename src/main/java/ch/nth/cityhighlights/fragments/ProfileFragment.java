/*
 * Screen titled "Menu.Profile" with no list rows, flagged for back-stack removal.
 */
package ch.nth.cityhighlights.fragments;

public class ProfileFragment extends PlainTitleFragment {
    public ProfileFragment() {
        super("Menu.Profile");
    }

    public static ProfileFragment newInstance() {
        return root(new ProfileFragment());
    }
}
