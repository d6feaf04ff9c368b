package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Library (left-menu index 4): the installed issues, last downloaded first, of the publication in
 * extra EXTRA_KEY_CONFIG_ID, or of all publications without it.
 */
public class DownloadedActivity extends AppStudioActivity {

    private StoreActivity.LeftMenuDrawer mDrawer;
    private StoreActivity.IssueGrid mGrid;

    private final EventListener mInstallListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawer = new StoreActivity.LeftMenuDrawer(this, R.layout.activity_issue_grid, 4);
        mGrid = new StoreActivity.IssueGrid(this, AppStudioCore.getInstance().enabledMultiPub());
        AppStudioCore.getEventCentre().registerEventListener(mInstallListener, "ISSUE_INSTALL_COMPLETE", "ISSUE_SAVED");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawer.refreshMenu();
        mGrid.resume();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGrid.pause();
    }

    @Override
    protected void onDestroy() {
        AppStudioCore.getEventCentre().unregisterEventListener(mInstallListener);
        mGrid.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawer.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected void refresh() {
        long configId = getIntent().getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1);
        if (configId < 0) {
            mGrid.setItems(StoreActivity.IssueGrid.loadItems("issueState=2", null, "downloadedDate DESC", null));
        } else {
            mGrid.setItems(StoreActivity.IssueGrid.loadItems("issueState=2 AND config=?",
                    new String[]{String.valueOf(configId)}, "downloadedDate DESC", null));
        }
    }
}
