// Stand-in for the CWAC MergeAdapter: one list adapter over added views and adapters, in order.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.*;
import android.widget.*;
import java.util.*;

public class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> mPieces = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override public void onChanged() { notifyDataSetChanged(); }
        @Override public void onInvalidated() { notifyDataSetInvalidated(); }
    };
    private int mPositionInPiece, mBaseType; // position in, and first view type of, the piece last found

    /**
     * Always adds the view disabled; the CWAC class also has addView(view, enabled) for selectable
     * views.
     */
    public void addView(View v) { mPieces.add(new ViewPiece(v)); notifyDataSetChanged(); }

    public void addAdapter(ListAdapter a) {
        a.registerDataSetObserver(mObserver);
        mPieces.add(a);
        notifyDataSetChanged();
    }

    private ListAdapter piece(int p) {
        mBaseType = 0;
        for (ListAdapter a : mPieces) {
            if (p < a.getCount()) {
                mPositionInPiece = p;
                return a;
            }
            p -= a.getCount();
            mBaseType += a.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int n = 0;
        for (ListAdapter a : mPieces)
            n += a.getCount();
        return n;
    }

    @Override
    public int getViewTypeCount() {
        int n = 1; // one spare, as a ListView needs at least one type
        for (ListAdapter a : mPieces)
            n += a.getViewTypeCount();
        return n;
    }

    @Override
    public int getItemViewType(int p) {
        int type = piece(p).getItemViewType(mPositionInPiece);
        return type < 0 ? type : mBaseType + type;
    }

    @Override public Object getItem(int p) { return piece(p).getItem(mPositionInPiece); }
    @Override public long getItemId(int p) { return piece(p).getItemId(mPositionInPiece); }
    @Override public boolean isEnabled(int p) { return piece(p).isEnabled(mPositionInPiece); }
    @Override public View getView(int p, View v, ViewGroup parent) { return piece(p).getView(mPositionInPiece, v, parent); }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter a : mPieces)
            if (!a.areAllItemsEnabled())
                return false;
        return true;
    }

    // An added view: one disabled row of its own type.
    private static class ViewPiece extends BaseAdapter {
        private final View mView;
        ViewPiece(View v) { mView = v; }
        @Override public int getCount() { return 1; }
        @Override public Object getItem(int p) { return mView; }
        @Override public long getItemId(int p) { return -1; }
        @Override public View getView(int p, View v, ViewGroup parent) { return mView; }
        @Override public boolean isEnabled(int p) { return false; }
        @Override public boolean areAllItemsEnabled() { return false; }
    }
}
