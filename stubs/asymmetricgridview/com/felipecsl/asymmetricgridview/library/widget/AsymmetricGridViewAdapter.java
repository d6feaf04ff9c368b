// Small stand-in for the AsymmetricGridView library, written from the project's callers.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.felipecsl.asymmetricgridview.library.AsymmetricGridViewAdapterContract;
import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter of items whose list positions are rows: each row is a horizontal LinearLayout of
 * the views getActualView returns for the items packed into it. getItem(int) and getItemId(int)
 * keep ArrayAdapter's item indexes.
 */
public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends ArrayAdapter<T>
        implements AsymmetricGridViewAdapterContract {
    private static final String KEY_ITEMS = "items";

    /** The list ArrayAdapter holds. */
    protected List<T> items;
    protected final AsymmetricGridView gridView;
    /** Item indexes of each row. */
    private final List<List<Integer>> mRows = new ArrayList<List<Integer>>();

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView gridView, List<T> items) {
        super(context, 0, items);
        this.items = items;
        this.gridView = gridView;
        recalculateItemsPerRow();
    }

    /**
     * The view of the item at position (an item index, not a row); called by getView for each
     * item of a row.
     */
    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
        }
        row.setWeightSum(gridView.getNumColumns());
        List<Integer> rowItems = mRows.get(position);
        for (int i = 0; i < rowItems.size(); i++) {
            int index = rowItems.get(i);
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View child = getActualView(index, old, row);
            if (child != old) {
                if (old != null) {
                    row.removeViewAt(i);
                }
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                row.addView(child, i);
            }
            child.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    columnSpan(getItem(index))));
        }
        while (row.getChildCount() > rowItems.size()) {
            row.removeViewAt(row.getChildCount() - 1);
        }
        return row;
    }

    private int columnSpan(T item) {
        return Math.min(Math.max(1, item.getColumnSpan()), gridView.getNumColumns());
    }

    /**
     * Packs the items, in order, into rows of at most the grid's column count.
     */
    public void recalculateItemsPerRow() {
        mRows.clear();
        int columns = gridView.getNumColumns();
        List<Integer> row = new ArrayList<Integer>();
        int used = 0;
        for (int i = 0; i < items.size(); i++) {
            int span = columnSpan(items.get(i));
            if (used + span > columns && !row.isEmpty()) {
                mRows.add(row);
                row = new ArrayList<Integer>();
                used = 0;
            }
            row.add(i);
            used += span;
        }
        if (!row.isEmpty()) {
            mRows.add(row);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        recalculateItemsPerRow();
        super.notifyDataSetChanged();
    }

    @Override
    public void remove(T object) {
        super.remove(object);
        recalculateItemsPerRow();
    }

    @Override
    public void clear() {
        super.clear();
        recalculateItemsPerRow();
    }

    /**
     * Replaces the contents with newItems (list operations, not clear()) and redraws.
     */
    public void setItems(List<T> newItems) {
        List<T> copy = new ArrayList<T>(newItems);
        items.clear();
        items.addAll(copy);
        notifyDataSetChanged();
    }

    public List<T> copyOfObjects() {
        return new ArrayList<T>(items);
    }

    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList(KEY_ITEMS, new ArrayList<T>(items));
        return state;
    }

    /**
     * Takes the saved items only while the adapter is empty, so contents the host has already
     * loaded are kept.
     */
    public void restoreState(Parcelable state) {
        if (state instanceof Bundle && items.isEmpty()) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(getContext().getClassLoader());
            ArrayList<T> saved = bundle.getParcelableArrayList(KEY_ITEMS);
            if (saved != null) {
                setItems(saved);
            }
        }
    }
}
