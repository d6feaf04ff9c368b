package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The issue manager (left-menu index 1): the issues of one publication, newest first, in a grid,
 * with the left menu in a drawer. Shows the config of extra EXTRA_KEY_CONFIG_ID, else the current
 * publication's record.
 */
public class StoreActivity extends IssueGridActivity {
    private static final String TAG = "StoreActivity";

    protected ApplicationConfig mConfig;

    @Override
    protected int getLeftMenuIndex() {
        return 1;
    }

    @Override
    protected boolean showsPublications() {
        return false;
    }

    @Override
    protected String[] getRefreshEvents() {
        return new String[]{ApplicationConfigManager.CONFIGS_READY};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_menu, menu);
        return true;
    }

    /**
     * @return _id of the ApplicationConfig shown, -1 when none could be loaded
     */
    public long getApplicationConfigId() {
        return (mConfig != null && mConfig._id != null) ? mConfig._id : -1;
    }

    /** Reloads the config (it may have been switched or updated) and its issues. */
    @Override
    protected void refresh() {
        mConfig = loadConfig();
        if (mConfig == null) {
            return;
        }
        if (mConfig.displayName != null) {
            setTitle(mConfig.displayName);
        }
        mGrid.setItems(IssueGrid.loadItems("config=? AND (deleted IS NULL OR deleted=0)",
                new String[]{String.valueOf(mConfig._id)}, "publishedDate DESC", mConfig));
    }

    protected ApplicationConfig loadConfig() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        long id = getIntent().getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1);
        try {
            if (id < 0) {
                return ApplicationConfig.getRecord(this, db);
            }
            ApplicationConfig config = new ApplicationConfig();
            config._id = id;
            config.refresh(db);
            return config;
        } catch (Exception e) {
            Log.w(TAG, "Failed to load application config " + id, e);
            return null;
        }
    }

    /**
     * The left menu of the top-level screens in a drawer (layout activity_drawer_host). Sets the
     * activity's content view, with contentLayoutId (0 = none) inflated into R.id.content_frame.
     */
    static class LeftMenuDrawer implements OnCloseLeftMenuListener {
        final DrawerLayout drawerLayout;
        final AppStudioLeftMenuView leftMenu;
        final ActionBarDrawerToggle toggle;
        private final AppStudioActivity mActivity;

        LeftMenuDrawer(AppStudioActivity activity, int contentLayoutId, int activeIndex) {
            mActivity = activity;
            activity.setContentView(R.layout.activity_drawer_host);
            if (contentLayoutId != 0) {
                activity.getLayoutInflater().inflate(contentLayoutId,
                        (ViewGroup) activity.findViewById(R.id.content_frame), true);
            }
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            leftMenu = (AppStudioLeftMenuView) activity.findViewById(R.id.left_menu);
            leftMenu.setOnCloseLeftMenuListener(this);
            leftMenu.highlightActiveItem(activeIndex);
            toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(toggle);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            // after the activity's onPostCreate, when the drawer state is restored
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    toggle.syncState();
                }
            });
        }

        @Override
        public void notifyCloseLeftMenu() {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        /** Current reading, account and browse entries may have changed while away. */
        void refreshMenu() {
            leftMenu.refreshMenuView(mActivity.getOrientation());
        }
    }

    /**
     * Grid of FeaturedItems (R.id.issue_grid of layout activity_issue_grid) shared by the store,
     * featured and library screens; while resumed a tapped "read" opens the reader.
     */
    static class IssueGrid {
        final AsymmetricGridView grid;
        final FeaturedManagerAdapter adapter;
        private final EventListener mViewIssueListener;

        IssueGrid(final Activity activity, boolean showPublications) {
            grid = (AsymmetricGridView) activity.findViewById(R.id.issue_grid);
            // items are reloaded from the database on resume; parcelled FeaturedItems carry no issue
            grid.setSaveEnabled(false);
            grid.setRequestedColumnCount(Math.max(2, activity.getResources().getConfiguration().screenWidthDp / 180));
            adapter = new FeaturedManagerAdapter(activity, grid, new ArrayList<FeaturedItem>(), showPublications);
            grid.setAdapter(adapter);
            // the cells' buy actions (ISSUE_PURCHASE_REQUEST) go to it
            AppStudioCore.getInstance().getBillingManager();
            mViewIssueListener = new EventListener() {
                @Override
                public void handleEvent(Event event) {
                    AppStudioCore.getInstance().startPageViewActivity(activity, event.getStringProperty("ISSUE_ID"));
                }
            };
        }

        void resume() {
            AppStudioCore.getEventCentre().registerEventListener(mViewIssueListener, "ISSUE_VIEW_REQUEST");
        }

        void pause() {
            AppStudioCore.getEventCentre().unregisterEventListener("ISSUE_VIEW_REQUEST", mViewIssueListener);
        }

        /** Unregisters the listeners of every item. */
        void destroy() {
            pause();
            adapter.clear();
        }

        /** Shows the items; when the list is unchanged the new items are released and the shown ones reloaded. */
        void setItems(List<FeaturedItem> items) {
            if (!adapter.changeFeaturedItemList(items)) {
                for (FeaturedItem item : items) {
                    item.cleanUp();
                }
                adapter.refresh();
            }
        }

        /**
         * One FeaturedItem per Issue row matching the selection, in orderBy order. config null =
         * each issue's own publication.
         */
        static List<FeaturedItem> loadItems(String selection, String[] args, String orderBy, ApplicationConfig config) {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            List<FeaturedItem> items = new ArrayList<FeaturedItem>();
            Map<Long, ApplicationConfig> configs = new HashMap<Long, ApplicationConfig>();
            Cursor cursor = db.query("Issue", null, selection, args, null, null, orderBy);
            try {
                while (cursor.moveToNext()) {
                    Issue issue = new Issue();
                    issue.populateFromCursor(db, cursor);
                    ApplicationConfig issueConfig = config;
                    if (issueConfig == null && issue.config != null) {
                        issueConfig = configs.get(issue.config._id);
                        if (issueConfig == null) {
                            issueConfig = issue.config;
                            issueConfig.refreshIfLazy(db);
                            configs.put(issueConfig._id, issueConfig);
                        }
                    }
                    items.add(new FeaturedItem(issue, issueConfig));
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to load issues", e);
            } finally {
                cursor.close();
            }
            return items;
        }
    }
}
