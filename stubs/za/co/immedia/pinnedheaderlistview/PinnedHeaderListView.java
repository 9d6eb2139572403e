// Stand-in for PinnedHeaderListView: a plain ListView (headers scroll, not pinned) with section-aware clicks.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.*;
import android.widget.*;

public class PinnedHeaderListView extends ListView {
    public interface PinnedSectionedHeaderAdapter {
        boolean isSectionHeader(int position);
        int getSectionForPosition(int position);
        View getSectionHeaderView(int section, View convertView, ViewGroup parent);
        int getSectionHeaderViewType(int section);
        int getCount();
    }

    public PinnedHeaderListView(Context c) { super(c); }
    public PinnedHeaderListView(Context c, AttributeSet attrs) { super(c, attrs); }
    public PinnedHeaderListView(Context c, AttributeSet attrs, int style) { super(c, attrs, style); }

    public void setOnItemClickListener(OnItemClickListener l) { super.setOnItemClickListener(l); }

    public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {
        // Turns the list's raw position into (section, position in section).
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int rawPosition, long id) {
            // This stub casts the list's adapter directly, so a list with header or footer views
            // added fails here; the library unwraps a HeaderViewListAdapter first.
            SectionedBaseAdapter a = (SectionedBaseAdapter) parent.getAdapter();
            int section = a.getSectionForPosition(rawPosition);
            if (a.isSectionHeader(rawPosition))
                onSectionClick(parent, v, section, id);
            else
                onItemClick(parent, v, section, a.getPositionInSectionForPosition(rawPosition), id);
        }

        public abstract void onItemClick(AdapterView<?> parent, View v, int section, int position, long id);
        public abstract void onSectionClick(AdapterView<?> parent, View v, int section, long id);
    }
}
