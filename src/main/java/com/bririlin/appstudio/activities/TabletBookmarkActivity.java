/*
 * Shows the same bookmarks as its base class, but as an auto-fitting grid of cards that add a page
 * thumbnail. It overrides only the two hooks the base class calls, createListView for the
 * container and getBookmarkView for each cell, so loading, refreshing and tap handling stay in the
 * base class.
 */
package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.Log;

/**
 * Bookmarks as a grid of page thumbnails (used when Constants.ENABLE_BOOKMARK_THUMBNAIL).
 */
public class TabletBookmarkActivity extends TabletBookmarkListActivity {
    private static final String TAG = "TabletBookmarkActivity";

    @Override
    protected AbsListView createListView() {
        GridView grid = new GridView(this);
        // AUTO_FIT with a fixed column width lets the grid fit as many 160 dip columns as the
        // available width allows, so the column count changes with screen size and orientation.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(AppStudioCore.getInstance().convertDipToPixels(160));
        return grid;
    }

    @Override
    protected View getBookmarkView(UserBookmark bookmark, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : getLayoutInflater().inflate(R.layout.activity_bookmark_grid_item, parent, false);
        ((TextView) view.findViewById(R.id.bookmark_item_title)).setText(bookmark.title);
        ((TextView) view.findViewById(R.id.bookmark_item_issue)).setText(bookmark.issue != null ? bookmark.issue.getTitle() : null);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.bookmark_thumbnail);
        // A recycled convertView still holds the previous bookmark's image, so it is cleared
        // first; if the page is missing or decoding fails, the cell stays blank instead of showing
        // a stale thumbnail.
        thumbnail.setImageBitmap(null);
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // The page is looked up again on every bind; a null result (page not stored) simply leaves
        // the thumbnail empty.
        Page page = Page.pageForIdentifier(db, bookmark.pageIdentifier);
        if (page != null) {
            // Any failure while resolving or decoding the thumbnail file is logged and swallowed,
            // so one bad page cannot break the whole grid.
            try {
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(page.getThumbnailPath(this, db)));
            } catch (Exception e) {
                Log.w(TAG, "No thumbnail for page " + bookmark.pageIdentifier, e);
            }
        }
        return view;
    }
}
