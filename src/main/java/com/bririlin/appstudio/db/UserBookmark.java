/*
 * Stores bookmarked pages as ActiveRecord rows of page identifier, issue, orientation and title.
 * getBookmark fills an example UserBookmark with the wanted values and asks selectOne for the row,
 * and isBookmarked reduces that lookup to a boolean for a Page. getAllBookmarks reads every row.
 * Both lookups log failures and return null or an empty list instead of throwing.
 */
package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A page the user bookmarked, per orientation. Removed with its issue.
 */
public class UserBookmark extends ActiveRecord {

    private static final String TAG = "UserBookmark";

    @DbColumn
    public String pageIdentifier;

    @DbColumn(cascadeDelete=true)
    public Issue issue;

    @DbColumn
    public Boolean landscape;

    @DbColumn
    public String title;

    public static boolean isBookmarked(SQLiteDatabase db, Page page, boolean isLandscape) {
        // A null page counts as not bookmarked; otherwise the page's own identifier and issue are
        // used for the lookup.
        return page != null && getBookmark(db, page.getIdentifier(), page.getIssue(), isLandscape) != null;
    }

    /** The bookmark of that page (within the issue when given) and orientation, or null. */
    public static UserBookmark getBookmark(SQLiteDatabase db, String pageIdentifier, Issue issue, boolean isLandscape) {
        // Without a page identifier nothing can match, so no query is made.
        if (pageIdentifier == null) {
            return null;
        }
        UserBookmark example = new UserBookmark();
        example.pageIdentifier = pageIdentifier;
        example.issue = issue;
        // Orientation is always set on the example, so portrait and landscape bookmarks of the
        // same page stay apart.
        example.landscape = isLandscape;
        try {
            return (UserBookmark) example.selectOne(db);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to look up the bookmark of page " + pageIdentifier, ex);
            return null;
        }
    }

    /** Every bookmark, oldest first; empty on errors. */
    public static List<UserBookmark> getAllBookmarks(SQLiteDatabase db) {
        try {
            return new UserBookmark().selectAll(db);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the bookmarks", ex);
            return new ArrayList<UserBookmark>();
        }
    }
}
