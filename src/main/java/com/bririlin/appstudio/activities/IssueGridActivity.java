package com.bririlin.appstudio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Base of the grid screens (store, library, featured): the left menu in a drawer, a grid of
 * FeaturedItems, and refresh() on resume and, while resumed, on the config broadcasts and on
 * getRefreshEvents().
 */
public abstract class IssueGridActivity extends AppStudioActivity {

    protected StoreActivity.LeftMenuDrawer mDrawer;
    protected StoreActivity.IssueGrid mGrid;

    private final BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final EventListener mRefreshListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            refresh();
        }
    };

    /** The screen's left-menu index (highlightActiveItem). */
    protected abstract int getLeftMenuIndex();

    /** Whether the cells show their publication. */
    protected abstract boolean showsPublications();

    /** EventCentre events after which the grid is loaded again. */
    protected abstract String[] getRefreshEvents();

    /** Loads the grid's items. */
    protected abstract void refresh();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawer = new StoreActivity.LeftMenuDrawer(this, R.layout.activity_issue_grid, getLeftMenuIndex());
        mGrid = new StoreActivity.IssueGrid(this, showsPublications());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows and shows what the new intent asks for
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawer.refreshMenu();
        mGrid.resume();
        getAppConfigManager().registerForApplicationConfigJsonUpdates(mConfigReceiver);
        AppStudioCore.getEventCentre().registerEventListener(mRefreshListener, getRefreshEvents());
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGrid.pause();
        getAppConfigManager().unRegisterForApplicationConfigJsonUpdates(mConfigReceiver);
        AppStudioCore.getEventCentre().unregisterEventListener(mRefreshListener);
    }

    @Override
    protected void onDestroy() {
        mGrid.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawer.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
