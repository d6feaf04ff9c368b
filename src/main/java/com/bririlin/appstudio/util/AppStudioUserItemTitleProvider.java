/*
 * Builds the title for a page's note or bookmark: the page's first content title with its HTML
 * markup stripped, else the title of the page's issue after refreshIfLazy, else the default
 * article name string. A failure while loading the issue is logged and falls through to the
 * default.
 */
package com.bririlin.appstudio.util;

import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * Titles notes and bookmarks after the page's first content, else after its issue.
 */
public class AppStudioUserItemTitleProvider implements UserItemTitleProvider {

    private static final String TAG = AppStudioUserItemTitleProvider.class.getSimpleName();

    public AppStudioUserItemTitleProvider() {
    }

    @Override
    public String getUserItemTitle(Page page) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String title = page == null ? null : page.getFirstContentTitle(db);
        if (title != null) {
            // Content titles may hold HTML markup.
            title = Html.fromHtml(title).toString().trim();
        }
        // A content title that strips to an empty string counts as missing, so a markup-only title
        // still falls back to the issue.
        if (TextUtils.isEmpty(title) && page != null && page.getIssue() != null) {
            Issue issue = page.getIssue();
            try {
                issue.refreshIfLazy(db);
                title = issue.getTitle();
            } catch (Exception e) {
                Log.w(TAG, "Failed to load the page's issue", e);
            }
        }
        return TextUtils.isEmpty(title) ? AppStudioCore.getInstance().getString(R.string.default_article_name) : title;
    }
}
