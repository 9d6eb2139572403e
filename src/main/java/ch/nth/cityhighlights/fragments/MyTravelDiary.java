/*
 * Screen titled "Menu.Diary" with no list rows, flagged for back-stack removal.
 */
package ch.nth.cityhighlights.fragments;

public class MyTravelDiary extends PlainTitleFragment {
    public MyTravelDiary() {
        super("Menu.Diary");
    }

    public static MyTravelDiary newInstance() {
        return root(new MyTravelDiary());
    }
}
