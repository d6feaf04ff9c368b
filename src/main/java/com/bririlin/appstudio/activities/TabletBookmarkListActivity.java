/*
 * Lists the user's bookmarks beside the left-menu drawer and opens the reader at the bookmarked
 * page on a tap. onCreate builds the screen once, with an empty-state text and an adapter that
 * hands every row to getBookmarkView. onResume reloads all bookmarks from the database each time
 * the screen comes back. createListView and getBookmarkView are hooks that a subclass overrides to
 * change the container and row layout. openBookmark either starts the page viewer or, when the
 * issue is not installed, offers to download it.
 */
package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;

import java.util.ArrayList;

/**
 * Bookmarks (left-menu index 2) as a plain list: bookmark title and issue title. A tap opens the
 * reader at that page, or offers to download the issue when it is not installed.
 */
public class TabletBookmarkListActivity extends AppStudioActivity {
    private static final String TAG = "TabletBookmarkList";

    /**
     * The drawer and adapter are created in onCreate and used from onResume and the click
     * listener, so they rely on onCreate having run first; they are protected so subclasses can
     * reach them.
     */
    protected StoreActivity.LeftMenuDrawer mDrawer;
    protected ArrayAdapter<UserBookmark> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawer = new StoreActivity.LeftMenuDrawer(this, 0, 2);
        FrameLayout frame = (FrameLayout) findViewById(R.id.content_frame);
        TextView empty = new TextView(this);
        empty.setText(R.string.no_bookmarks);
        empty.setPadding(32, 32, 32, 32);
        // The empty text is added to the frame before the list; setEmptyView then shows it and
        // hides the list while the adapter has no items.
        frame.addView(empty);
        AbsListView list = createListView();
        frame.addView(list);
        list.setEmptyView(empty);
        // Resource id 0 is harmless because getView is overridden and never inflates the adapter's
        // own layout; each row comes from the getBookmarkView hook instead.
        mAdapter = new ArrayAdapter<UserBookmark>(this, 0, new ArrayList<UserBookmark>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getBookmarkView(getItem(position), convertView, parent);
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBookmark(mAdapter.getItem(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawer.refreshMenu();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // Clearing before re-adding keeps bookmarks from being duplicated each time the screen
        // resumes.
        mAdapter.clear();
        for (UserBookmark bookmark : UserBookmark.getAllBookmarks(db)) {
            // Each bookmark is loaded on its own: if three bookmarks are stored and the second
            // one's issue throws while refreshing, it is logged and skipped, and the list shows
            // the other two.
            try {
                if (bookmark.issue != null) {
                    bookmark.issue.refreshIfLazy(db);
                }
                mAdapter.add(bookmark);
            } catch (Exception e) {
                Log.w(TAG, "Failed to load the issue of bookmark " + bookmark.pageIdentifier, e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the item, such as the home button
        // that opens the drawer; anything else falls through to the default handling.
        return mDrawer.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Hook for subclasses: the container that onCreate adds to the frame and binds to the adapter.
     */
    protected AbsListView createListView() {
        return new ListView(this);
    }

    /**
     * Hook for subclasses: builds one row, reusing convertView when given; a bookmark without an
     * issue gets an empty second line.
     */
    protected View getBookmarkView(UserBookmark bookmark, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(bookmark.title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(bookmark.issue != null ? bookmark.issue.getTitle() : null);
        return view;
    }

    protected void openBookmark(UserBookmark bookmark) {
        Issue issue = bookmark.issue;
        // A bookmark whose issue is not loaded does nothing on tap.
        if (issue == null) {
            return;
        }
        // 2 = installed
        if (issue.getIssueState() != 2) {
            // Any state other than installed shows the download confirmation instead of opening
            // the reader.
            NoteHelper.showDownloadConfirmDialog(this, issue);
        } else {
            // The page identifier is passed along so the viewer opens at the bookmarked page
            // rather than at the start of the issue.
            AppStudioCore.getInstance().startPageViewActivity(this, issue.getIdentifier(), bookmark.pageIdentifier);
        }
    }
}
