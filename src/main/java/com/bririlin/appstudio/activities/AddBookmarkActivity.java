/*
 * Looks up the page named by the intent's page-id extra and finishes at once when there is none.
 * Otherwise it shows the page's user-item title and waits for Save or Cancel. Save builds a
 * bookmark from the page and the shown title, writes it to the writable database, and reports
 * success to the caller. A failed write is only logged, so the caller keeps the default cancelled
 * result.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.DatabaseException;

/**
 * Small popup bookmarking the page of extra PAGE_ID: Save stores a UserBookmark (page, its issue
 * and orientation, title) and returns RESULT_OK; Cancel returns nothing.
 */
public class AddBookmarkActivity extends AppStudioActivity {
    private static final String TAG = "AddBookmarkActivity";

    private Page mPage;
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(),
                getIntent().getStringExtra(PageViewActivity.EXTRA_KEY_PAGE_ID));
        // Without a page there is nothing to bookmark, and save() would dereference mPage. So the
        // activity finishes before any layout is inflated.
        if (mPage == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_bookmark);
        // The title is computed once and kept in mTitle, so the bookmark stores exactly the text
        // the user saw on screen.
        mTitle = AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(mPage);
        ((TextView) findViewById(R.id.bookmark_title)).setText(mTitle);
        findViewById(R.id.bookmark_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.bookmark_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void save() {
        UserBookmark bookmark = new UserBookmark();
        bookmark.pageIdentifier = mPage.getIdentifier();
        bookmark.issue = mPage.getIssue();
        // Any orientation other than LANDSCAPE, including a null one, is stored as not landscape.
        bookmark.landscape = mPage.getOrientation() == PageOrientation.LANDSCAPE;
        bookmark.title = mTitle;
        try {
            bookmark.save(AppStudioCore.getInstance().getWritableDatabase());
            // RESULT_OK is set only after the save returns without a DatabaseException.
            setResult(RESULT_OK);
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to save bookmark for page " + bookmark.pageIdentifier, e);
        }
        // Reached after both success and failure, so the popup closes after Save either way.
        finish();
    }
}
