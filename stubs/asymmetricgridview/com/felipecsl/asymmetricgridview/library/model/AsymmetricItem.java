// Small stand-in for the AsymmetricGridView library, written from the project's callers.
package com.felipecsl.asymmetricgridview.library.model;

import android.os.Parcelable;

/**
 * An item of an AsymmetricGridView: it covers getColumnSpan() columns of its row.
 */
public interface AsymmetricItem extends Parcelable {

    int getColumnSpan();

    int getRowSpan();
}
