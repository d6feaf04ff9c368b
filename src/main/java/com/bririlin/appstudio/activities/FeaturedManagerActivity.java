package com.bririlin.appstudio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Featured screen (left-menu index 5): the newest issue of every publication in one grid. A tap on
 * a cell's publication opens that publication's issue manager.
 */
public class FeaturedManagerActivity extends AppStudioActivity {
    private static final String NOT_DELETED = "(deleted IS NULL OR deleted=0)";

    private StoreActivity.LeftMenuDrawer mDrawer;
    private StoreActivity.IssueGrid mGrid;

    private final BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final EventListener mConfigsReadyListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            refresh();
        }
    };

    private final EventListener mStoreViewListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            Intent intent = new Intent(FeaturedManagerActivity.this, AppStudioCore.getInstance().getIssueManagerActivityClass());
            intent.putExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, event.getLongProperty("CONFIG_ID"));
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawer = new StoreActivity.LeftMenuDrawer(this, R.layout.activity_issue_grid, 5);
        mGrid = new StoreActivity.IssueGrid(this, true);
        getAppConfigManager().registerForApplicationConfigJsonUpdates(mConfigReceiver);
        AppStudioCore.getEventCentre().registerEventListener(mConfigsReadyListener, ApplicationConfigManager.CONFIGS_READY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawer.refreshMenu();
        mGrid.resume();
        AppStudioCore.getEventCentre().registerEventListener(mStoreViewListener, "STORE_VIEW_REQUEST");
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGrid.pause();
        AppStudioCore.getEventCentre().unregisterEventListener("STORE_VIEW_REQUEST", mStoreViewListener);
    }

    @Override
    protected void onDestroy() {
        getAppConfigManager().unRegisterForApplicationConfigJsonUpdates(mConfigReceiver);
        AppStudioCore.getEventCentre().unregisterEventListener(mConfigsReadyListener);
        mGrid.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawer.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    protected void refresh() {
        // per publication the row whose _id is that publication's newest issue
        mGrid.setItems(StoreActivity.IssueGrid.loadItems(NOT_DELETED + " AND _id = (SELECT j._id FROM Issue j"
                + " WHERE j.config = Issue.config AND (j.deleted IS NULL OR j.deleted=0)"
                + " ORDER BY j.publishedDate DESC LIMIT 1)", null, "publishedDate DESC", null));
    }
}
