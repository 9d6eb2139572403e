package ch.nth.cityhighlights.util;

import java.util.Arrays;
import java.util.Collection;

import ch.nth.cityhighlights.R;

public class Constants {
    public enum UserTypes {ANONYMOUS, REGISTERED}

    public enum InfoTextTranslationScreens {FAVORITES}

    public static final String AnonymousUser = UserTypes.ANONYMOUS.name();

    // only the city choice (and settings) while no city is chosen
    public static final Collection<Integer> FirstTimeLoadedMenuItems = Arrays.asList(
            R.id.slide_menu_curent_city_button, R.id.button_settings);

    // items that need no city data, while it downloads
    public static final Collection<Integer> DataLoadingMenuItems = Arrays.asList(
            R.id.slide_menu_curent_city_button, R.id.button_settings, R.id.button_profile);

    // anonymous users: everything but the personal items (present my highlight, my tours, my diary)
    public static final Collection<Integer> AllwaysVisibleMenuItems = Arrays.asList(
            R.id.slide_menu_curent_city_button, R.id.button_remove_ads, R.id.button_find_highlights,
            R.id.button_coupons, R.id.button_favorites, R.id.button_profile, R.id.button_settings,
            R.id.button_meet_and_discuss, R.id.button_blog, R.id.button_city_managers, R.id.button_game);
}
