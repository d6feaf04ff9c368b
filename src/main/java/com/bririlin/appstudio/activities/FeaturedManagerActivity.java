/*
 * Fills the grid with one issue per publication: the newest non-deleted issue by published date of
 * each config still present in ApplicationConfig. The grid reloads when configs are ready. While
 * resumed, the screen answers store-view requests by opening the issue manager for the requested
 * config.
 */
package com.bririlin.appstudio.activities;

import android.content.Intent;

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
public class FeaturedManagerActivity extends IssueGridActivity {
    /**
     * Counts a NULL deleted column as not deleted, as well as 0.
     */
    private static final String NOT_DELETED = "(deleted IS NULL OR deleted=0)";

    private final EventListener mStoreViewListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            Intent intent = new Intent(FeaturedManagerActivity.this, AppStudioCore.getInstance().getIssueManagerActivityClass());
            intent.putExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, event.getLongProperty("CONFIG_ID"));
            // If that activity is already in the task, it is brought forward instead of a second
            // copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };

    @Override
    protected int getLeftMenuIndex() {
        return 5;
    }

    @Override
    protected boolean showsPublications() {
        return true;
    }

    @Override
    protected String[] getRefreshEvents() {
        return new String[]{ApplicationConfigManager.CONFIGS_READY};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a request fired while this screen is in
        // the background does not open the issue manager from here.
        AppStudioCore.getEventCentre().registerEventListener(mStoreViewListener, "STORE_VIEW_REQUEST");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppStudioCore.getEventCentre().unregisterEventListener("STORE_VIEW_REQUEST", mStoreViewListener);
    }

    /**
     * The subquery picks one _id per config, so each publication gives exactly one row even when
     * two issues share a publishedDate. Issues whose config no longer exists in ApplicationConfig
     * are dropped by the IN check.
     */
    @Override
    protected void refresh() {
        // per publication still in the feed the row whose _id is that publication's newest issue
        mGrid.setItems(StoreActivity.IssueGrid.loadItems(NOT_DELETED + " AND config IN (SELECT _id FROM ApplicationConfig)"
                + " AND _id = (SELECT j._id FROM Issue j"
                + " WHERE j.config = Issue.config AND (j.deleted IS NULL OR j.deleted=0)"
                + " ORDER BY j.publishedDate DESC LIMIT 1)", null, "publishedDate DESC", null));
    }
}
