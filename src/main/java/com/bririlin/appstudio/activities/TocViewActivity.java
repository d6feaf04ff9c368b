/*
 * Shows the table of contents of one issue in an AppStudioViewPager, whose identifier comes from
 * the intent extra. The pager does the content work, and the activity supplies services it needs:
 * a delayed show or hide of the action bar, an adapter rebuild on configuration changes and the
 * forwarding of a granted storage permission. A single Handler carries the pending action-bar
 * request, and onDestroy clears it so no runnable touches the activity after it ends.
 */
package com.bririlin.appstudio.activities;

import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.bririlin.appstudio.R;
import com.bririlin.appstudio.view.AppStudioViewPager;

/**
 * The table of contents of the issue in extra "page_view_activity_extra_issue", shown by an
 * AppStudioViewPager in TOC mode; a link returns the chosen page with RESULT_OK (via the pager).
 */
public class TocViewActivity extends AppStudioActivity {

    private AppStudioViewPager mPager;
    private final Handler mHandler = new Handler();
    /**
     * The most recent action-bar request; at most one is pending at a time.
     */
    private Runnable mToggleActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mPager = (AppStudioViewPager) findViewById(R.id.toc_pager);
        mPager.initializeWithIssue(this, getIntent().getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
    }

    @Override
    protected void onDestroy() {
        // A null token removes every callback and message posted to this handler, including a
        // pending action-bar toggle.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Hides (hide = true) or shows the action bar after delayMillis; replaces a pending request. */
    public void requestToggleActionBarDelayed(long delayMillis, final boolean hide) {
        // Cancelling the earlier request makes the last call win: a hide requested for 3000 ms
        // followed by a show requested for 0 ms leaves the bar shown, because the hide never runs.
        if (mToggleActionBar != null) {
            mHandler.removeCallbacks(mToggleActionBar);
        }
        mToggleActionBar = new Runnable() {
            @Override
            public void run() {
                // The bar is looked up when the runnable runs rather than when it is posted, and a
                // missing bar is skipped.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (hide) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
            }
        };
        mHandler.postDelayed(mToggleActionBar, delayMillis);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // true: keep the TOC page list
        mPager.updateAdapter(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The pager resumes only for this request code with a granted first result; a denial, or
        // an empty array from a cancelled request, does nothing.
        if (requestCode == PageViewActivity.REQUEST_PERMISSION_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mPager.proceedAfterPermission(requestCode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed so it closes the screen with the same exit
            // animation.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This must follow super.onBackPressed, which finishes the activity: it sets no enter
        // animation (0) and slides the leaving screen out with push_left_out.
        overridePendingTransition(0, R.anim.push_left_out);
    }
}
