/*
 * Adapts a list of FeaturedItem objects to an asymmetric grid. It inflates item views with a view
 * holder and binds each item using the orientation, device type and publication flag captured at
 * construction. Removing or clearing items also calls cleanUp on them, releasing their observers
 * and event listeners. changeFeaturedItemList replaces the contents only when ids, issue states or
 * modified flags differ. refresh reloads every item from the database on a background thread
 * before redrawing.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

import java.util.List;

public class FeaturedManagerAdapter extends AsymmetricGridViewAdapter<FeaturedItem> {
  
  protected boolean mIsSmartPhone;
  protected boolean mShowPublications = true;
  /**
   * Captured once from the context's configuration, so it does not follow later rotations of the
   * same adapter.
   */
  protected PageOrientation mOrientation;

  public FeaturedManagerAdapter(Context aContext, AsymmetricGridView aGridView,
      List<FeaturedItem> aObjects, boolean showPublications) {
    super(aContext, aGridView, aObjects);
    mShowPublications = showPublications;
    mOrientation = PageOrientation.getPageOrientation(aContext.getResources().getConfiguration().orientation);
    mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
  }
  
  public FeaturedManagerAdapter(Context aContext, AsymmetricGridView aGridView,
      List<FeaturedItem> aObjects) {
    this(aContext, aGridView, aObjects, true);
  }

  /**
   * Ids come from FeaturedItem.getItemId, a hash of the issue identifier, so they stay the same
   * across refreshes.
   */
  public boolean hasStableIds() {
    return true;
  }
  
  @Override
  public View getActualView(int aPosition, View aConvertView, ViewGroup aParent) {
    FeaturedItemView v = null;
    // Only a FeaturedItemView is reused; any other convert view is ignored and a fresh one is
    // inflated.
    if (aConvertView instanceof FeaturedItemView) {
      v = (FeaturedItemView) aConvertView;
    }
    FeaturedViewHolder fvh = null;
    if (v == null) {
      v = (FeaturedItemView) LayoutInflater.from(getContext()).inflate(getItemView(), aParent, false);
      fvh = new FeaturedViewHolder();
      fvh.mPublication = (TextView) v.findViewById(R.id.featured_publication);
      fvh.mCover = (FeaturedItemImageView) v.findViewById(R.id.featured_cover);
      fvh.mTitle = (TextView) v.findViewById(R.id.featured_title);
      fvh.mProgressBar = (ProgressBar) v.findViewById(R.id.featured_progress_bar);
      fvh.mDownload = (ImageView) v.findViewById(R.id.download_action);
      fvh.mUpdateIndicator = (ImageView) v.findViewById(R.id.issue_update_indicator);
      fvh.mNewIndicator = (ImageView) v.findViewById(R.id.issue_new_indicator);
      fvh.mAction = (TextView) v.findViewById(R.id.featured_action);
      fvh.mProgressText = (TextView) v.findViewById(R.id.featured_progress_text);
      fvh.mFeaturedContainer = (ViewGroup) v.findViewById(R.id.featured_container);
      // The holder is stored under a resource-id tag so recycled views skip the findViewById
      // lookups.
      v.setTag(R.id.featured_view_holder_tag, fvh);
    } else {
      fvh = (FeaturedViewHolder) v.getTag(R.id.featured_view_holder_tag);
    }
    // An invalid position returns the view unbound instead of calling getItem.
    if (aPosition != AdapterView.INVALID_POSITION) {
      FeaturedItem item = getItem(aPosition);
      v.setFeaturedItem(item, fvh, mOrientation, mShowPublications, false, mIsSmartPhone, false);
      setCurrentView(v, item, fvh);
    }
    return v;
  }

  /**
   * Hook for subclasses, called after each bind with the view, item and holder.
   */
  public void setCurrentView(FeaturedItemView aView, FeaturedItem aFItem, FeaturedViewHolder aFvh) {
    // do nothing
  }
  
  /**
   * An overriding layout must inflate to a FeaturedItemView, because getActualView casts it.
   */
  public int getItemView() {
    return R.layout.featured_item;
  }
  
  @Override
  public void remove(FeaturedItem aFItem) {
    super.remove(aFItem);
    // Cleanup follows removal, so the item's listeners stop once it leaves the grid.
    aFItem.cleanUp();
  }

  @Override
  public void clear() {
    // The items are captured before super.clear empties the adapter, so cleanUp can still reach
    // each of them.
    List<FeaturedItem> items = copyOfObjects();
    super.clear();
    for (FeaturedItem item : items) {
      item.cleanUp();
    }
  }

  /**
   * Returns {@code true} if a different list of items was found
   * @param items A list of items to compare
   * @return whether the items were replaced by the given list
   */
  public boolean changeFeaturedItemList(List<FeaturedItem> items) {
    boolean changed = true;
    // A size difference always counts as changed; equal sizes are compared position by position,
    // stopping at the first item whose id, issue state or modified flag differs, e.g. same ids
    // with one issue in a different state triggers replacement.
    if (items.size() == this.items.size()) {
      changed = false;
      List<FeaturedItem> currentItems = copyOfObjects();
      for (int i = 0; i < currentItems.size() && !changed; i++) {
        FeaturedItem currentFItem = currentItems.get(i);
        FeaturedItem fItem = items.get(i);
        changed = (currentFItem.getItemId() != fItem.getItemId() ||
            currentFItem.getIssue().getIssueState() != fItem.getIssue().getIssueState() ||
            currentFItem.getIssue().isModified() != fItem.getIssue().isModified());
      }
    }
    
    if (changed) {
      // Notification is suppressed while clearing, so the grid is not told about the empty list
      // before setItems supplies the new one.
      setNotifyOnChange(false);
      clear();
      setNotifyOnChange(true);
      setItems(items);
    }
    return changed;
  }

  @Override
  public long getItemId(int position) {
    // Uses the item's identifier hash instead of the position, matching hasStableIds.
    return getItem(position).getItemId();
  }

  public void refresh() {
    // Database reads run in doInBackground, with each item swallowing its own refresh failure, and
    // notifyDataSetChanged runs afterwards in onPostExecute on the main thread.
    new AsyncTask<Object, Integer, Object>() {

      @Override
      protected Object doInBackground(Object... params) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        for (FeaturedItem item : copyOfObjects()) {
          item.refresh(db);
        }
        return null;
      }
      
      @Override
      protected void onPostExecute(Object result) {
        notifyDataSetChanged();
      }
      
    }.execute();
  }
  
}
