/*
 * Screen titled "Menu.PresentMyHighlight" with no list rows, flagged for back-stack removal.
 */
package ch.nth.cityhighlights.fragments;

public class EditHighlight extends PlainTitleFragment {
    public EditHighlight() {
        super("Menu.PresentMyHighlight");
    }

    public static EditHighlight newInstance() {
        return root(new EditHighlight());
    }
}
