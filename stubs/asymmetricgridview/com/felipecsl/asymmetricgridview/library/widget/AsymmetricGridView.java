// Small stand-in for the AsymmetricGridView library, written from the project's callers.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.felipecsl.asymmetricgridview.library.AsymmetricGridViewAdapterContract;

/**
 * A ListView whose rows each hold as many items as fit in getNumColumns() columns; the packing
 * is done by its AsymmetricGridViewAdapterContract adapter.
 */
public class AsymmetricGridView extends ListView {
    private static final String KEY_SUPER_STATE = "superState";
    private static final String KEY_ADAPTER_STATE = "adapterState";

    private int mRequestedColumnCount = 1;
    private AsymmetricGridViewAdapterContract mGridAdapter;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param adapter must be an AsymmetricGridViewAdapterContract
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && !(adapter instanceof AsymmetricGridViewAdapterContract)) {
            throw new IllegalArgumentException("Adapter must implement AsymmetricGridViewAdapterContract");
        }
        mGridAdapter = (AsymmetricGridViewAdapterContract) adapter;
        super.setAdapter(adapter);
    }

    public void setRequestedColumnCount(int count) {
        int columns = Math.max(1, count);
        if (columns != mRequestedColumnCount) {
            mRequestedColumnCount = columns;
            if (mGridAdapter != null) {
                mGridAdapter.recalculateItemsPerRow();
                mGridAdapter.notifyDataSetChanged();
            }
        }
    }

    public int getNumColumns() {
        return mRequestedColumnCount;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        if (mGridAdapter != null) {
            state.putParcelable(KEY_ADAPTER_STATE, mGridAdapter.saveState());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(getContext().getClassLoader());
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER_STATE));
        Parcelable adapterState = bundle.getParcelable(KEY_ADAPTER_STATE);
        if (mGridAdapter != null && adapterState != null) {
            mGridAdapter.restoreState(adapterState);
        }
    }
}
