/*
 * Screen titled "Menu.MyTours" with no list rows, flagged for back-stack removal.
 */
package ch.nth.cityhighlights.fragments;

public class MyToursList extends PlainTitleFragment {
    public MyToursList() {
        super("Menu.MyTours");
    }

    public static MyToursList newInstance() {
        return root(new MyToursList());
    }
}
