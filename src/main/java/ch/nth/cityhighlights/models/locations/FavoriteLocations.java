/*
 * Groups favorite locations that share one position; sortFavoriteLocations fills each group
 * through getLocations.
 */
package ch.nth.cityhighlights.models.locations;

import java.util.ArrayList;
import java.util.List;

public class FavoriteLocations {
    private final List<FavoriteLocation> mLocations = new ArrayList<>();

    public List<FavoriteLocation> getLocations() { return mLocations; }
}
