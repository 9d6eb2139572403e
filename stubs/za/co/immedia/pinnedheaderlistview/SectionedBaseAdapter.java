// Stand-in for SectionedBaseAdapter: sections of items, each led by a header row.
package za.co.immedia.pinnedheaderlistview;

import android.view.*;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {
    private int mPositionInSection; // position in the section last found by section(); -1 for its header

    public abstract Object getItem(int section, int position);
    public abstract long getItemId(int section, int position);
    public abstract int getSectionCount();
    public abstract int getCountForSection(int section);
    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);
    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    private int section(int p) {
        for (int s = 0, n = getSectionCount(); s < n; p -= getCountForSection(s++) + 1)
            if (p <= getCountForSection(s)) {
                mPositionInSection = p - 1;
                return s;
            }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public final int getCount() {
        int count = 0;
        for (int s = 0, n = getSectionCount(); s < n; s++)
            count += getCountForSection(s) + 1;
        return count;
    }

    @Override public final Object getItem(int p) { int s = section(p); return mPositionInSection < 0 ? null : getItem(s, mPositionInSection); }
    @Override public final long getItemId(int p) { int s = section(p); return mPositionInSection < 0 ? -1 : getItemId(s, mPositionInSection); }
    /**
     * Items always get type 0 here and the type count stays fixed at two, whereas the library lets
     * subclasses add item and header view types.
     */
    @Override public int getItemViewType(int p) { int s = section(p); return mPositionInSection < 0 ? getSectionHeaderViewType(s) : 0; }

    @Override
    public final View getView(int p, View v, ViewGroup parent) {
        int s = section(p);
        return mPositionInSection < 0 ? getSectionHeaderView(s, v, parent) : getItemView(s, mPositionInSection, v, parent);
    }

    // Items are type 0, headers type 1.
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getSectionHeaderViewType(int section) { return 1; }
    @Override public final int getSectionForPosition(int p) { return section(p); }
    @Override public final boolean isSectionHeader(int p) { section(p); return mPositionInSection < 0; }
    public final int getPositionInSectionForPosition(int p) { section(p); return mPositionInSection; }
}
