/*
 * Game intro screen that passes "Menu.Game" to PlainTitleFragment; newInstance wraps each new
 * instance with root.
 */
package ch.nth.cityhighlights.game;

import ch.nth.cityhighlights.fragments.PlainTitleFragment;

public class GameIntroFragment extends PlainTitleFragment {
    public GameIntroFragment() {
        super("Menu.Game");
    }

    public static GameIntroFragment newInstance() {
        return root(new GameIntroFragment());
    }
}
