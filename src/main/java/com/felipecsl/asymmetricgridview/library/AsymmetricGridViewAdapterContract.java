/*
 * List adapter contract adding state save and restore plus row recalculation for an asymmetric
 * grid.
 */
package com.felipecsl.asymmetricgridview.library;

import android.os.Parcelable;
import android.widget.ListAdapter;

public interface AsymmetricGridViewAdapterContract extends ListAdapter {
  void restoreState(final Parcelable state);

  Parcelable saveState();

  void notifyDataSetChanged();

  void recalculateItemsPerRow();
}
