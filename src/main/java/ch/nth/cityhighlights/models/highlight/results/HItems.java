/*
 * Wraps a list of HItem results; the list starts empty, and setData replaces it outright.
 */
package ch.nth.cityhighlights.models.highlight.results;

import java.util.ArrayList;
import java.util.List;

public class HItems {
    private List<HItem> mData = new ArrayList<>();

    public List<HItem> getData() { return mData; }
    public void setData(List<HItem> data) { mData = data; }
}
