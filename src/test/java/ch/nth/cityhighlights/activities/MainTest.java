/*
 * Robolectric tests of Main's first start against the local backend process. Each test starts the
 * backend and then launches Main with bound services. It then polls until asynchronous loading
 * puts the expected fragment into content_frame and sets the expected states on the menu
 * fragment's buttons.
 */
package ch.nth.cityhighlights.activities;

import static ch.nth.cityhighlights.TestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.nth.cityhighlights.R;
import ch.nth.cityhighlights.fragments.FindMyHighlightsFragment;
import ch.nth.cityhighlights.fragments.SelectCityFragmentV2;
import ch.nth.cityhighlights.util.sharedpreferencfes.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main mMain;

    @Before
    public void setUp() throws Exception {
        // The backend must be accepting connections before Main starts, because its first requests
        // go out during setup.
        startBackend();
        mMain = startMain();
    }

    @After
    public void tearDown() throws Exception {
        stopBackend();
    }

    /**
     * The screen currently placed in content_frame, which replaceFragment swaps out as the user
     * moves on.
     */
    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Menu buttons are looked up in the menu fragment's own view, not in the activity's layout.
     */
    private View menu(int id) {
        return mMain.getMenuFragment().getView().findViewById(id);
    }

    // no city chosen, so the city selection comes first with only the city choice usable
    @Test
    public void startsWithCitySelection() throws Exception {
        // Waiting for the "Zürich" row and not just the fragment type ensures the city list has
        // arrived from the backend.
        assertTrue(idleUntil(() -> content() instanceof SelectCityFragmentV2 && findText(content().getView(), "Zürich") != null));
        assertTrue(menu(R.id.slide_menu_curent_city_button).isSelected());
        assertFalse(menu(R.id.button_favorites).isEnabled());
        assertFalse(menu(R.id.button_find_highlights).isEnabled());
    }

    // choosing a city downloads its data, then find highlights and the full menu follow
    @Test
    public void choosingCityOpensFindMyHighlights() throws Exception {
        assertTrue(idleUntil(() -> findText(content().getView(), "Zürich") != null));
        assertTrue(clickText(mMain, "Zürich"));
        assertTrue(idleUntil(() -> content() instanceof FindMyHighlightsFragment && content().getView() != null));
        // The backend's Zürich has id 1, and choosing it stores that id in the shared preference
        // file.
        assertEquals(1, PreferenceHelper.instance(mMain).getIntPreference("city_higlihts_shared_preference", "selected.city.id"));
        // The label of the current-city button updates only after the download, so it is polled
        // rather than asserted at once.
        assertTrue(idleUntil(() -> "Zürich".contentEquals(((Button) menu(R.id.slide_menu_curent_city_button)).getText())));
        assertTrue(menu(R.id.button_find_highlights).isSelected());
        assertFalse(menu(R.id.slide_menu_curent_city_button).isSelected());
        assertTrue(menu(R.id.button_favorites).isEnabled());
        assertTrue(menu(R.id.button_favorites).isFocusable());
        assertFalse(menu(R.id.button_my_diary).isFocusable()); // anonymous: login prompt
    }
}
