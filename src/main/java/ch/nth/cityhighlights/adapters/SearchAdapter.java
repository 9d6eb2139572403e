/*
 * Splits mixed search results into a highlights section and a coupons section for a list with
 * pinned headers, each row showing a title and a distance. The constructor sorts the items by
 * type, keeping their order, then adds each non-empty section with its localized header. The
 * section lists and the header list grow together, so one index picks both. Because empty sections
 * are left out, indexes shift: with no highlights, section 0 holds the coupons.
 */
package ch.nth.cityhighlights.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dd.plist.NSDictionary;

import java.util.ArrayList;
import java.util.List;

import ch.nth.cityhighlights.async.data.LocalizationLoader;
import ch.nth.cityhighlights.models.coupon.Coupon;
import ch.nth.cityhighlights.models.highlight.results.HItem;
import ch.nth.cityhighlights.util.PlistParser;
import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

// The search results: a highlights section and a coupons section, each left out when empty.
public class SearchAdapter extends SectionedBaseAdapter {
    private final LayoutInflater mInflater;
    private final List<List<?>> mSections = new ArrayList<List<?>>();
    private final List<String> mHeaders = new ArrayList<String>();
    private Location mLocation;

    public SearchAdapter(Context context, Location location, List<Object> items) {
        mInflater = LayoutInflater.from(context);
        mLocation = location;
        List<HItem> highlights = new ArrayList<HItem>();
        List<Coupon> coupons = new ArrayList<Coupon>();
        for (Object item : items) {
            // Every item that is not an HItem is cast to Coupon, so the input must hold only these
            // two types.
            if (item instanceof HItem)
                highlights.add((HItem) item);
            else
                coupons.add((Coupon) item);
        }
        NSDictionary localizations = LocalizationLoader.getInstance(context).getLocalizations();
        addSection(highlights, PlistParser.getStringProperty(localizations, "Favorite.Highlights"));
        addSection(coupons, PlistParser.getStringProperty(localizations, "Favorite.Coupons"));
    }

    private void addSection(List<?> items, String header) {
        // An empty list is skipped together with its header, so getSectionCount returns 0, 1 or 2.
        if (!items.isEmpty()) {
            mSections.add(items);
            mHeaders.add(header);
        }
    }

    public void setLocation(Location location) {
        mLocation = location;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int section, int position) {
        return mSections.get(section).get(position);
    }

    @Override
    public long getItemId(int section, int position) {
        // The id is only the position inside its section, so the same id appears in both sections.
        return position;
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mSections.get(section).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // Uses the platform's two-line row; the item's class picks the getters, since both types
        // carry a title and coordinates.
        View view = convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        Object item = getItem(section, position);
        String title;
        double latitude, longitude;
        if (item instanceof HItem) {
            HItem highlight = (HItem) item;
            title = highlight.getTitle();
            latitude = highlight.getLatitude();
            longitude = highlight.getLongitude();
        } else {
            Coupon coupon = (Coupon) item;
            title = coupon.getTitle();
            latitude = coupon.getLatitude();
            longitude = coupon.getLongitude();
        }
        // Gives empty text when there is no fix, so the second line stays blank.
        String distance = HighlightListAdapter.distance(mLocation, latitude, longitude);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(distance);
        return view;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Headers reuse the platform's one-line row, whose root is itself a TextView.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mHeaders.get(section));
        return view;
    }
}
