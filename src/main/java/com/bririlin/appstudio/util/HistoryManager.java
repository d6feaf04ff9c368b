package com.bririlin.appstudio.util;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.db.Page;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The reader's history: a stack of the identifiers of the pages visited, the current page on top.
 */
public class HistoryManager {

    private final Deque<String> mPageIds = new ArrayDeque<String>();

    public HistoryManager() {
    }

    /**
     * Pushes the page, unless it already is the top entry.
     */
    public synchronized void pushPage(Page page) {
        String identifier = page == null ? null : page.getIdentifier();
        if (identifier != null && !identifier.equals(mPageIds.peek())) {
            mPageIds.push(identifier);
        }
    }

    /**
     * Drops the top entry (the current page).
     *
     * @return the entry beneath it, which becomes the top, or null when there is none
     */
    public synchronized String popAndPeekPageId() {
        mPageIds.poll();
        return mPageIds.peek();
    }

    public synchronized void clearHistory() {
        mPageIds.clear();
    }

    public void saveLastVisitedIssueToApplicationConfig(String issueIdentifier) {
        AppStudioCore core = AppStudioCore.getInstance();
        SQLiteDatabase db = core.getWritableDatabase();
        core.getApplicationConfigManager().setLastViewedIssueIdentifier(AppStudioCoreApplication.sInstance, db, issueIdentifier);
    }
}
