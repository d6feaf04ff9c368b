/*
 * Shows one issue's pages in a swipeable pager and wraps it with an action bar, a scrubber, a side
 * navigator, an optional left drawer menu, search, bookmarks, notes and sharing. The issue id
 * comes from the launching intent, and onCreate loads the Issue and builds the views. The first
 * onResume, or any later one flagged by reinitializeOnResume, runs reinitializeIssue, which may
 * restart the activity for a different acceleration setting; otherwise it calls
 * doReinitializeIssue and setupComponents to fill the pager. Each page change calls back into
 * onChangedPage, which records the last viewed page, syncs the scrubber and refreshes the bookmark
 * icon. Child screens report back through onActivityResult and handleActivityCallBack. The fields
 * ourIssue, currentIssueId, db, reinitializeOnResume, hideActionBarOnScroll and
 * toggleActionBarRunnable are shared across these paths.
 */
package com.bririlin.appstudio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ActionBarOptions;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.install.IssueEventListener;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.AppStudioLoginHelper;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.PublicationInfo;
import com.bririlin.appstudio.util.QASOrientationUtility;
import com.bririlin.appstudio.util.QASPermission;
import com.bririlin.appstudio.util.ShareManager;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AudioControllerBar;
import com.bririlin.appstudio.view.AudioControllerPlayer;
import com.bririlin.appstudio.view.BrowseMenuView;
import com.bririlin.appstudio.view.PageViewScrubber;
import com.bririlin.appstudio.view.Scrubber;
import com.bririlin.appstudio.view.SideNavigatorView;
import com.bririlin.appstudio.view.TabletSearchView;
import com.bririlin.appstudio.view.TocMenuView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

public class PageViewActivity extends AppStudioActivity
        implements com.bririlin.appstudio.view.AppStudioViewPager.OnChangedPageListener
{
    /**
     * Placeholder held in toggleActionBarRunnable to block requests: both request methods act only
     * while that field is null, so every request is ignored until run clears it.
     * cancelPendingToggleActionBar posts it for 500 ms, and its cancel is a no-op, so the block
     * always lasts its full time.
     */
    protected class BlockOutActionBarRequests implements ActionBarRunnable
    {

        public void run()
        {
            toggleActionBarRunnable = null;
        }

        public void cancel()
        {
        }

    }

    /**
     * Scheduled toggle for the action bar. Cancelling only sets a flag; the posted callback still
     * runs and returns early, and the field is already cleared so a new request can be scheduled.
     */
    protected class ShowHideActionBarRunnable
            implements ActionBarRunnable
    {

        public void run()
        {
            handleActionBar();
        }

        public void handleActionBar()
        {
            if(cancelled)
            {
                return;
            }
            if(!isNull(getSupportActionBar()))
            {
                // showActionBar hides whenever hideActionBarOnScroll is set, so after a hide
                // request this "toggle" always ends with the bar hidden, even if it was hidden
                // already.
                showActionBar(!getSupportActionBar().isShowing());
                // Clearing the field here reopens the gate, so the next request method call can
                // schedule a new toggle.
                toggleActionBarRunnable = null;
            }
        }

        public void cancel()
        {
            cancelled = true;
            toggleActionBarRunnable = null;
            Log.v("PageViewActivity", "Cancelling ActionBar toggle.");
        }

        private boolean cancelled = false;
    }

    /**
     * Posted next to every action bar request but never stored, so it cannot be cancelled and
     * always runs after its delay.
     */
    protected class ShowHideNavigationBarRunnable
            implements Runnable
    {

        public void run()
        {
            showHideNavigationBar();
        }
    }

    /**
     * Shared type so toggleActionBarRunnable can hold either a real toggle or a block and be
     * cancelled without knowing which.
     */
    protected static interface ActionBarRunnable
            extends Runnable
    {

        public abstract void cancel();
    }


    /**
     * Requests that the bars be shown or flipped after delayMillis. The flag is reset before the
     * gate check, so even an ignored request changes what an already pending toggle will do: that
     * toggle flips instead of hiding. In SHOW mode the bar is shown at once, in INTERACTIVE mode a
     * toggle is queued, and in every mode the navigation bar update is queued while the gate is
     * open.
     */
    public void requestToggleActionBarDelayed(long delayMillis)
    {
        hideActionBarOnScroll = false;
        if(toggleActionBarRunnable == null)
        {
            if(ActionBarOptions.SHOW == ActionBarOptions.getActionBarOption())
            {
                showActionBar(true);
            } else
            if(ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption())
            {
                toggleActionBarRunnable = new ShowHideActionBarRunnable();
                delayedActionHandler.postDelayed(toggleActionBarRunnable, delayMillis);
            }
            delayedActionHandler.postDelayed(new ShowHideNavigationBarRunnable(), delayMillis);
        }
    }

    /**
     * Like requestToggleActionBarDelayed but sets hideActionBarOnScroll, so a queued toggle hides
     * the bar and the navigation bar pass applies immersive mode. In SHOW mode only the navigation
     * bar is affected.
     */
    public void requestHideActionBarDelayed(long delayMillis)
    {
        hideActionBarOnScroll = true;
        if(toggleActionBarRunnable == null)
        {
            if(ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption())
            {
                toggleActionBarRunnable = new ShowHideActionBarRunnable();
                delayedActionHandler.postDelayed(toggleActionBarRunnable, delayMillis);
            }
            delayedActionHandler.postDelayed(new ShowHideNavigationBarRunnable(), delayMillis);
        }
    }

    public void showHideNavigationBar()
    {
        View v = getWindow().getDecorView();
        // Example: flags 0 with a toggle request gives immersive plus hidden navigation; the next
        // toggle request sees non-zero flags and clears them back to 0, showing the bars.
        int currentVisibility = v.getSystemUiVisibility();
        // If any flag is set and hiding is not requested, all flags are cleared; otherwise sticky
        // immersive mode with the navigation bar hidden is applied. Two hide requests in a row
        // therefore keep the bars hidden.
        int newVisibility = currentVisibility != 0 && !hideActionBarOnScroll ? 0
                : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        v.setSystemUiVisibility(newVisibility);
    }

    /**
     * Only acts in INTERACTIVE mode. A pending toggle is cancelled; with nothing pending, requests
     * are blocked for the next 500 ms, so a tap that arrives just after, for example, a scroll
     * gesture does not toggle the bar.
     */
    public void cancelPendingToggleActionBar()
    {
        if(ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption())
        {
            if(toggleActionBarRunnable != null)
            {
                toggleActionBarRunnable.cancel();
                Log.v("PageViewActivity", "Cancelled toggling the action bar");
            } else
            {
                toggleActionBarRunnable = new BlockOutActionBarRequests();
                delayedActionHandler.postDelayed(toggleActionBarRunnable, 500L);
            }
        }
    }

    /**
     * Rebuilds the pager adapter for the new configuration, re-runs any open tablet search for the
     * new orientation, and recomputes TOC visibility, which depends on orientation. The scrubber
     * is reinitialised only when the pager has at least one page, since setPage needs a current
     * page.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mFlipper.updateAdapter(false);
        executeSearch();
        configureTocView();
        if(mScrubber != null && mFlipper.getAdapter().getCount() > 0)
        {
            mScrubber.initialize();
            mScrubber.setPage(mFlipper.getCurrentPage());
        }
    }

    /**
     * A show request is turned into a hide while hideActionBarOnScroll is set. With no support
     * action bar, nothing happens.
     */
    public void showActionBar(boolean makeVisible)
    {
        ActionBar bar = getSupportActionBar();
        if(!isNull(bar))
        {
            if(makeVisible && !hideActionBarOnScroll)
            {
                bar.show();
            } else
            {
                bar.hide();
            }
        }
    }

    public void updateIssueTitle()
    {
        if(!isNull(getSupportActionBar()))
        {
            getSupportActionBar().setTitle(ourIssue.getTitle());
        }
    }

    public void setActivityTheme()
    {
        setTheme(R.style.Theme_Light);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        doOnCreate(savedInstanceState);
    }

    /**
     * Order matters. The issue must be loaded before the views that read it, and the theme and
     * window features must be set before setContentView, because Android rejects feature requests
     * once content exists. reinitializeOnResume starts true, so the first onResume fills the
     * pager. ourIssue is dereferenced without a null check for multi-issue apps.
     */
    protected void doOnCreate(Bundle savedInstanceState)
    {
        reinitializeOnResume = true;
        currentIssueId = getIntent().getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);

        db = AppStudioCore.getInstance().getReadableDatabase();
        ourIssue = Issue.issueForIdentifier(db, currentIssueId, true);

        // Multi-issue apps remember which publication was opened last, using the issue's config id
        // and publication title.
        if(!Constants.SINGLE_ISSUE_APP)
        {
            PublicationInfo info = new PublicationInfo();
            info.id = ourIssue.config._id;
            info.displayName = ourIssue.getPublicationTitle();
            AppStudioCore.getInstance().getApplicationConfigManager().setLastViewedPublicationInfo(info);
        }

        setActivityTheme();
        setWindowFeatures();
        setContentView(getContentViewId());
        configureActionBar();

        mFlipper = (AppStudioViewPager)findViewById(R.id.flipper);
        configureFlipper(mFlipper);

        mScrubber = (Scrubber)findViewById(R.id.scrubber);
        configureScrubber(mScrubber);
        mSideNavigatorView = (SideNavigatorView)findViewById(R.id.scrubber_spinner);
        mSideNavigatorView.setBackgroundColor(ThemeManager.getColorInt(8));
        // In INTERACTIVE mode the action bar overlays the content (see setWindowFeatures), so the
        // scrubber gets a top margin equal to the action bar height to stay below it.
        if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mScrubber.getLayoutParams();
            final TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.actionBarSize });
            // The theme attribute resolves to pixels; if the theme does not define it, the default
            // 0 leaves no margin.
            int actionBarSize = (int) styledAttributes.getDimension(0, 0);
            params.topMargin = actionBarSize;
            // TypedArray must be recycled after use; the margin value has already been copied out.
            styledAttributes.recycle();
            mScrubber.setLayoutParams(params);
        }

        mAudioControllerBar = (AudioControllerBar)findViewById(R.id.audio_controller);
        AudioControllerPlayer.configureAudioControllerBar(mAudioControllerBar);

        mTabletDrawerLayout  = (DrawerLayout) findViewById(R.id.tablet_drawer_layout);
        configureDrawerLayout(mTabletDrawerLayout);

        AppStudioCore.mShouldCurrentlyReadingVisible = true;
        AppStudioCore.searchQuery = null;
        // Registered here but removed only in finishAndStartIssueManagerStandalone, not in
        // onPause, so install completions are seen while paused and flag a reload for the next
        // onResume.
        AppStudioCore.getEventCentre().registerEventListener(issueStateChangeListener, "ISSUE_INSTALL_COMPLETE");
    }

    /**
     * In HIDE mode the drawer is locked shut and nothing else is wired. When left navigation is
     * enabled, it sets the scrim, narrows the scrubber on portrait phones, installs a drawer
     * toggle that forces the bar visible on open, and wires the three menus to close the drawer.
     * With left navigation off, or no drawer layout, nothing is configured and mDrawerToggle stays
     * null.
     */
    public void configureDrawerLayout(DrawerLayout drawerLayout){
        if (ActionBarOptions.HIDE == ActionBarOptions.getActionBarOption() && drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        if(Constants.ENABLE_TABLET_PAGE_LEFT_NAV && drawerLayout != null) {
        	
            drawerLayout.setScrimColor(getResources().getColor(R.color.light_translucent_black));
            if(isPortrait() && AppStudioCore.getInstance().isSmartPhone()){
                int screenSize = AppStudioCore.getInstance().getEightyPercentWidth();
                ViewGroup.LayoutParams layoutParams = mScrubber.getLayoutParams();
                // Phones in portrait get a drawer at 80% of the screen width, so part of the page
                // stays visible behind the scrim.
                layoutParams.width = screenSize;
                mScrubber.setLayoutParams(layoutParams);
            }

            mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // The hide flag is cleared first because showActionBar(true) would otherwise
                    // hide the bar.
                    hideActionBarOnScroll = false;
                    showActionBar(true);
                }
            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.getDrawerArrowDrawable().setColor(ThemeManager.getPrimaryActionColor());

            mLeftMenu = (AppStudioLeftMenuView) findViewById(R.id.left_menu);
            mLeftMenu.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {
               @Override
               public void notifyCloseLeftMenu() {
                  if(mTabletDrawerLayout != null){
                      mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                  }
               }
            });

            drawerLayout.addDrawerListener(mDrawerToggle);

            TocMenuView tocMenuView = (TocMenuView) findViewById(R.id.toc_menu);
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)tocMenuView.getLayoutParams();
            // A single-issue app shows the TOC entries stacked vertically at TOC item height;
            // otherwise they are laid out horizontally at left-menu item height.
            if (Constants.SINGLE_ISSUE_APP) {
                tocMenuView.setOrientation(LinearLayout.VERTICAL);
                layoutParam.height = (int)getResources().getDimension(R.dimen.toc_menu_item_height);
            } else {
                layoutParam.height = (int)getResources().getDimension(R.dimen.left_menu_item_height);
                tocMenuView.setOrientation(LinearLayout.HORIZONTAL);
            }

            tocMenuView.setLayoutParams(layoutParam);

            tocMenuView.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {
                @Override
                public void notifyCloseLeftMenu() {
                   if(mTabletDrawerLayout != null){
                        mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });

            BrowseMenuView browseMenuView = (BrowseMenuView)findViewById(R.id.browse_menu);
            browseMenuView.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {
                @Override
                public void notifyCloseLeftMenu() {
                    if(mTabletDrawerLayout != null){
                        mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });
        }
    }

    /**
     * Only in SHOW mode on phones: removes the spinner's margins. The cast requires the spinner's
     * parent layout to be a LinearLayout.
     */
    protected void configureScrubber(Scrubber scrubber)
    {
        if(ActionBarOptions.SHOW == ActionBarOptions.getActionBarOption())
        {
            if(AppStudioCore.getInstance().isSmartPhone())
            {
                View spinnerView = findViewById(R.id.scrubber_spinner);
                LinearLayout.LayoutParams spinnerViewLayoutParam = (LinearLayout.LayoutParams)spinnerView.getLayoutParams();
                spinnerViewLayoutParam.setMargins(0, 0, 0, 0);
                spinnerView.setLayoutParams(spinnerViewLayoutParam);
            }
        }
    }

    /**
     * The TOC icon and the left menu are shown only when the issue has TOC pages for the current
     * orientation; otherwise the side navigator takes their place. mSideNavigatorView must already
     * be set, which doOnCreate does.
     */
    protected void configureTocView()
    {
        if(ourIssue.hasTOCPages(db, getOrientation())){
            if(mTocView!=null){
                mTocView.setVisibility(View.VISIBLE);
            }
            if(mLeftMenu!=null){
                mLeftMenu.setVisibility(View.VISIBLE);
            }
            mSideNavigatorView.setVisibility(View.GONE);
        } else {
            if(mTocView!=null){
                mTocView.setVisibility(View.GONE);
            }
            if(mLeftMenu!=null){
                mLeftMenu.setVisibility(View.GONE);
            }
            mSideNavigatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the title with a custom view whose TOC icon opens TocViewActivity for the current
     * issue. The bar is shown in every mode except HIDE, which hides it. This runs before any
     * hide-on-scroll request, so the flag is still false here.
     */
    protected void configureActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(!isNull(actionBar))
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            LayoutInflater inflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.toc_view, null);

            actionBar.setCustomView(v);

            mTocView = v;
            ImageView issueToTOC = (ImageView)actionBar.getCustomView().findViewById(R.id.toc_view_image);
            issueToTOC.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    Intent intent = new Intent(PageViewActivity.this, TocViewActivity.class);
                    intent.putExtra(EXTRA_KEY_ISSUE_IDENTIFIER, currentIssueId);
                    // Brings an existing TOC activity forward instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // onActivityResult routes REQUEST_CODE_TOC_VIEW to handleActivityCallBack.
                    startActivityForResult(intent, REQUEST_CODE_TOC_VIEW);
                    overridePendingTransition(R.anim.push_right_in, 0);
                }
            });
        }
        boolean enableActionBar = ActionBarOptions.HIDE != ActionBarOptions.getActionBarOption();
        showActionBar(enableActionBar);
    }

    /**
     * Phones keep four pages alive on each side and tablets two, trading memory for smoother
     * swiping. The pager's minimum size is the full display, and it becomes the anchor for media
     * controllers.
     */
    protected void configureFlipper(AppStudioViewPager flipper)
    {
        if(AppStudioCore.getInstance().isSmartPhone()) {
            flipper.setOffscreenPageLimit(4);
        } else  {
            flipper.setOffscreenPageLimit(2);
        }

        Display display = getDisplay();
        flipper.setMinimumWidth(display.getWidth());
        flipper.setMinimumHeight(display.getHeight());
        AppStudioCore.getInstance().setMediaControllerAnchor(flipper);
    }

    protected int getContentViewId()
    {
        // The layout with a left navigation drawer is used only when ENABLE_TABLET_PAGE_LEFT_NAV
        // is set; those views are looked up in doOnCreate and configureDrawerLayout.
        return !Constants.ENABLE_TABLET_PAGE_LEFT_NAV ? R.layout.tablet_pageview : R.layout.pageview_with_left_nav;
    }

    /**
     * Must run before setContentView. Overlay mode is used only in INTERACTIVE mode; fullscreen
     * without a title is always applied. Hardware acceleration is fixed when the window is created
     * from the intent extra, which is why reinitializeIssue restarts the activity when an issue
     * needs a different setting.
     */
    protected void setWindowFeatures()
    {
        Window window = getWindow();
        if(ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption())
        {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getIntent().getBooleanExtra(EXTRA_KEY_ACCELERATE, false))
        {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * With no current content, nothing is shared. An empty social comment, or the literal text
     * "null", falls back to sharing by email, which is given the pager; otherwise the
     * comment-bearing content goes to a generic share intent.
     */
    public void handleShareAction() {
        Content currentContents = getIssueCurrentContents();
        if(currentContents != null) {
            String comment = currentContents.getSocialComment();
            if(TextUtils.isEmpty(comment) || comment.equals("null")){
                ShareManager.shareContentByGmail(this, getCurrentIssue(), mFlipper);
            } else {
                ShareManager.shareContentByShareIntent(this, getCurrentIssue(), currentContents);
            }
        }
    }

    /**
     * Once granted, each code resumes the action that asked for the permission: 12 goes back to the
     * pager and 13 back to sharing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array (for example, a cancelled request) or a denial is dropped without
        // retry or message.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        switch(requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                mFlipper.proceedAfterPermission(requestCode);
                break;
            }
            case REQUEST_PERMISSION_STORAGE_SHARING: {
                handleShareAction();
                break;
            }
        }
    }

    /**
     * Audio player state travels in the same bundle, so playback state survives recreation.
     */
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        AudioControllerPlayer.onSaveAudioState(bundle);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        AudioControllerPlayer.onRestoreAudioState(savedInstanceState);
    }

    /**
     * After the state is restored, the drawer indicator is synced to the drawer's actual open or
     * closed state.
     */
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if(mDrawerToggle!=null){
            mDrawerToggle.syncState();
        }
    }

    /**
     * The issue id rides along in the search's app data, where SearchActivity reads it.
     */
    public boolean onSearchRequested()
    {
        // startSearch with a null initial query and false flags opens the platform search UI
        // without preselected text and with local rather than global search.
        Bundle appData = new Bundle();
        appData.putString(EXTRA_KEY_ISSUE_IDENTIFIER, getCurrentIssueId());
        startSearch(null, false, appData, false);
        return true;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reader_view_menu, menu);
		configMenuItem(menu);
		return true;
	}

	/**
	 * Caches the items in fields so later refreshes and disableMenuItem can reach them. Search and
	 * scrubber follow their feature flags. A single-issue app always hides note, bookmark and
	 * share; otherwise each follows its own flag. If the pager has no pages, every item stays
	 * visible but disabled.
	 */
	public void configMenuItem(Menu menu) {
        shareMenuItem = menu.findItem(R.id.menu_share);
        addBookmarkMenuItem = menu.findItem(R.id.menu_add_bookmark);
		searchMenuItem = menu.findItem(R.id.menu_search);
		searchMenuItem.setVisible(isSearchEnabled());
		addNoteMenuItem = menu.findItem(R.id.menu_current_note);

        if (Constants.SINGLE_ISSUE_APP) {
            addNoteMenuItem.setVisible(false);
            addBookmarkMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
        } else {
            shareMenuItem.setVisible(isShareEnabled());
            addNoteMenuItem.setVisible(isNoteEnabled());
            addBookmarkMenuItem.setVisible(isBookmarkEnabled());
        }

		scrubberMenuItem = menu.findItem(R.id.menu_scrubber);
		scrubberMenuItem.setVisible(Constants.ENABLE_SCRUBBER);

		ThemeManager.clearMenuItemColorFilter(menu);
		ThemeManager.themeActionBarIcons(menu);
		
		if(mFlipper.getAdapter().getCount() <= 0) {
			disableMenuItem();
		}
		
	}
	
	/**
	 * Disables all five cached items; visibility is left as configMenuItem set it.
	 */
	private void disableMenuItem() {
		shareMenuItem.setEnabled(false);
		addBookmarkMenuItem.setEnabled(false);
		searchMenuItem.setEnabled(false);
		addNoteMenuItem.setEnabled(false);
		scrubberMenuItem.setEnabled(false);
	}

	/**
	 * Runs each time the menu is about to show, so the bookmark icon matches the page being read
	 * at that moment.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		refreshBookmarkState(getPage(ourIssue.getLastViewedPageId()));
		return true;
	}

	public boolean isBookmarkEnabled() {
		return Constants.ENABLE_BOOKMARK;
	}

	public boolean isNoteEnabled() {
		return Constants.ENABLE_TABLET_NOTE;
	}

	public boolean isSearchEnabled() {
		return Constants.ENABLE_SEARCH;
	}

	public boolean isShareEnabled() {
		return Constants.ENABLE_SHARE;
	}

	/**
	 * Bookmarks are stored per orientation, so the same page can be bookmarked in portrait and not
	 * in landscape. Before the menu exists the item is null and this returns quietly.
	 */
	public void refreshBookmarkState(Page page) {
		if (!isBookmarkEnabled() || addBookmarkMenuItem == null) {
			return;
		}
		boolean bookmarked = UserBookmark.isBookmarked(db, page,
				isLandscape());
		refreshBookmarkMenuItem(bookmarked);
	}

	/**
	 * true means the page already has a bookmark: the icon shows "added" and the title offers
	 * deletion. Phones tint for the overflow menu, tablets for the action bar.
	 */
	public void refreshBookmarkMenuItem(boolean deletable) {
		if (addBookmarkMenuItem == null) {
			return;
		}
		int drawableId = deletable ? R.drawable.ic_bookmark_added : R.drawable.ic_add_bookmark;
		int stringId = deletable ? R.string.delete_bookmark : R.string.add_bookmark;
        addBookmarkMenuItem.setIcon(drawableId);
        addBookmarkMenuItem.setTitle(stringId);
        if(AppStudioCore.getInstance().isSmartPhone()) {
            ThemeManager.changeMoreMenuIconColor(addBookmarkMenuItem);
        } else {
            ThemeManager.changeMenuIconColor(addBookmarkMenuItem);
        }
	}

	/**
	 * With left navigation on, the drawer toggle consumes the home tap first. Sharing needs
	 * write-storage permission; without it, the request uses code 13 and
	 * onRequestPermissionsResult resumes the share. Every item, known or not, is reported as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(Constants.ENABLE_TABLET_PAGE_LEFT_NAV && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
		if (id == android.R.id.home) {
			handleActionBarHomeButton();
		} else if (id == R.id.menu_add_bookmark) {
			// The bookmark item toggles: an existing bookmark for this page and orientation is
			// deleted, otherwise the add screen opens.
			if(UserBookmark.isBookmarked(db, getPage(ourIssue.getLastViewedPageId()), isLandscape())){
				deleteBookmark();
			}else{
				addBookmark();
			}
		} else if (id == R.id.menu_current_note) {
			showNoteView();
		} else if (id == R.id.menu_share) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (QASPermission.hasPermissions(this, permissions )) {
                handleShareAction();
            } else {
                QASPermission.requestPermissions(this, permissions , REQUEST_PERMISSION_STORAGE_SHARING);
            }
		} else if (id == R.id.menu_search) {
			showSearchView();
		} else if(id == R.id.menu_scrubber){
			openScrubberView();
		}
		return true;
	}

	/**
	 * Pages can exist in portrait and landscape variations. If the last viewed page does not match
	 * the current orientation, its matching variation is opened instead. If that lookup throws,
	 * the original page is kept; if it returns null, the scrubber does not open.
	 */
	public void openScrubberView() {
		Page lastViewedPage = getPage(ourIssue.getLastViewedPageId());
		if(lastViewedPage == null) {
			return;
		}
		currentOrientation = getOrientation();

		PageOrientation pageOrientation = lastViewedPage.getOrientation();
		if (pageOrientation != currentOrientation) {
			try {
				lastViewedPage = lastViewedPage.getPageForVariation(db, currentOrientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (lastViewedPage != null) {
			Intent scrubber = new Intent(PageViewActivity.this, ScrubberViewActivity.class);
			scrubber.putExtra(ScrubberViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER,
					ourIssue.getIdentifier());
			scrubber.putExtra(ScrubberViewActivity.EXTRA_KEY_PAGE_ID,
					lastViewedPage.getIdentifier());
			scrubber.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(scrubber, REQUEST_CODE_SCRUBBER_VIEW);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_enter);
		}
	}

	/**
	 * Ends the activity only without left navigation; with it, onOptionsItemSelected has already
	 * passed the tap to the drawer toggle.
	 */
	public void handleActionBarHomeButton() {
		if(!Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {
            finishAndStartIssueManagerStandalone();
        }
	}
	
	/**
	 * Works only while the tablet popup is open (searchPopupDismissed false). It points the view
	 * at the current issue and orientation, re-runs the stored query when there is one, and
	 * highlights the view's current query on the visible page.
	 */
	private void executeSearch(){
		if(!searchPopupDismissed && tabletSearchView!=null){
			tabletSearchView.setCurrentIssueIdentifier(ourIssue.getIdentifier());
			tabletSearchView.setCurrentOrientation(getOrientation());
			if(!TextUtils.isEmpty(AppStudioCore.searchQuery)){
				tabletSearchView.setPreviousQuery(AppStudioCore.searchQuery);
				tabletSearchView.executeSearch();
			}
			highlightSearchTermOnCurrentPage(tabletSearchView.getCurrentQuery());
		}
	}
	
	/**
	 * Phones use the platform search screen; tablets reuse one inflated search view per issue
	 * (doReinitializeIssue discards it) inside a popup. A result in the same issue jumps the pager
	 * and highlights at once. A result in another issue reloads the issue and leaves
	 * highlightSearchString set, so doPageChangeAction highlights once the new pages arrive.
	 */
	public void showSearchView() {
		if(AppStudioCore.getInstance().isSmartPhone()) {
			onSearchRequested();
		}else {
			if (tabletSearchView == null) {
				tabletSearchView = (TabletSearchView) getLayoutInflater().inflate(R.layout.tablet_search_view, null);
			}
			searchPopupDismissed = false;
			executeSearch();
			final PopupWindow popup = createPopupWindow(tabletSearchView);
			// Set again after executeSearch so the popup's query field shows the last shared query
			// even when that query was empty and no search ran.
			tabletSearchView.setPreviousQuery(AppStudioCore.searchQuery);
			tabletSearchView.setOnResultItemClickListener(new TabletSearchView.OnResultItemClickListener() {
				@Override
				public void onResultItemClick(String pageIdentifier, String issueIdentifier) {
					// A result without an issue id is ignored and the popup stays open.
					if (issueIdentifier != null) {

						AppStudioCore.searchQuery = tabletSearchView.getCurrentQuery();

						if (!issueIdentifier.equals(ourIssue.getIdentifier())) {
							reinitializeIssue(issueIdentifier, pageIdentifier);
							highlightSearchString = true;
						} else {
							mFlipper.setPageByIdentifier(pageIdentifier, true);
							highlightSearchTermOnCurrentPage(AppStudioCore.searchQuery);
						}
						popup.dismiss();
					}
				}
			});

			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Keeps executeSearch from touching a popup that is no longer shown, for
					// example on a later configuration change.
					searchPopupDismissed = true;
				}
			});

		}
	}
	
	/**
	 * A null or empty query is a no-op, so callers can pass the shared query without checking it.
	 */
	public void highlightSearchTermOnCurrentPage(String query){
		if(!TextUtils.isEmpty(query)){
			mFlipper.highlightSearchTerm(query);
		}
	}

	/**
	 * The note screen gets the last viewed page and the orientation, because notes, like
	 * bookmarks, depend on orientation. A RESULT_OK is only tracked, in trackGAEvents.
	 */
	public void showNoteView() {
		Intent intent = new Intent(PageViewActivity.this, AddNoteActivity.class);
		intent.putExtra(EXTRA_KEY_PAGE_ID, ourIssue.getLastViewedPageId());
		intent.putExtra(AddNoteActivity.EXTRA_KEY_IS_LANDSCAPE, isLandscape());
		startActivityForResult(intent, REQUEST_CODE_ADD_NOTE);
	}

	/**
	 * The result comes back in onActivityResult, where RESULT_OK flips the icon and shows the
	 * toast.
	 */
	public void addBookmark() {
		Intent intent = new Intent(PageViewActivity.this, AddBookmarkActivity.class);
        intent.putExtra(EXTRA_KEY_PAGE_ID, ourIssue.getLastViewedPageId());
        startActivityForResult(intent, REQUEST_CODE_ADD_BOOKMARK);
	}

	/**
	 * Looks up the bookmark by last viewed page, issue and orientation. If there is none, nothing
	 * happens. On a database failure the error is logged and the icon keeps showing "added".
	 */
	public void deleteBookmark() {

		UserBookmark bookmark = UserBookmark.getBookmark(db, ourIssue.getLastViewedPageId(), ourIssue, isLandscape());
		if (bookmark != null) {
			try {
				bookmark.delete(db);
				Toast.makeText(this, R.string.removed_from_bookmarks, Toast.LENGTH_SHORT).show();
				refreshBookmarkMenuItem(false);
				if(AppStudioGATracker.isGAEnabled()){
					mGATracker.trackDeleteBookmarkEvent(ourIssue);
				}
			} catch (DatabaseException e) {
				Log.w(TAG, "fail to save bookmark " + e);
			}
		}

	}

	/**
	 * Focusable popup, 350 by 600 dp. A non-null background together with outside-touchable lets
	 * taps outside close it, which fires the dismiss listener set by showSearchView.
	 */
	public PopupWindow createPopupWindow(View popupView) {
		final PopupWindow popupWindow = new PopupWindow(popupView, 
										AppStudioCore.getInstance().convertDipToPixels(350),
										AppStudioCore.getInstance().convertDipToPixels(600),
										true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Showing is posted to the pager so it happens after the pager is attached and laid out;
		// the popup sits 100 dp from the right and 70 dp from the top.
		mFlipper.post(new Runnable() {
			public void run() {
				popupWindow.showAtLocation(mFlipper, Gravity.TOP | Gravity.RIGHT, AppStudioCore.getInstance().convertDipToPixels(100), AppStudioCore.getInstance().convertDipToPixels(70));
			}
		});
        return popupWindow;
	}

    private final static String TAG = "PageViewActivity";
	/**
	 * Request codes for startActivityForResult; onActivityResult and trackGAEvents branch on them,
	 * so each must stay distinct.
	 */
	public final static int SEARCH_CALL_BACK = 1;
	public final static int REQUEST_CODE_VIEW_CONTENTS = 2;
	public final static int REQUEST_CODE_SEND_MAIL = 3;
	public final static int REQUEST_CODE_ADD_BOOKMARK = 4;
	public final static int REQUEST_CODE_SHARE_BY_EMAIL = 5;
	public final static int REQUEST_CODE_PLAY_VIDEO = 6;
	public final static int REQUEST_CODE_SHARE_BY_INTENT = 7;
	public final static int REQUEST_CODE_ADD_NOTE = 8;
	public final static int REQUEST_CODE_SCRUBBER_VIEW = 9;
    public final static int REQUEST_CODE_TOC_VIEW = 10;

    /**
     * Permission codes share one number space with the request codes above and are kept apart from
     * them; 12 resumes the pager and 13 resumes sharing.
     */
    public final static int REQUEST_PERMISSION_STORAGE = 12;
    public final static int REQUEST_PERMISSION_STORAGE_SHARING = 13;

	public final static String EXTRA_KEY_ACCELERATE = "page_view_activity_extra_accelerate";
	public final static String EXTRA_KEY_ISSUE_IDENTIFIER = "page_view_activity_extra_issue";
	public final static String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID";
	public final static String EXTRA_KEY_PAGE_ANCHOR_ID = "page_view_activity_extra_anchor_id";

	private ActionBarDrawerToggle mDrawerToggle;

	protected MenuItem addNoteMenuItem;
	/**
	 * When true, the next onResume reloads the issue. It is set by onCreate, by a changed issue in
	 * onNewIntent and by a matching install event.
	 */
	protected boolean reinitializeOnResume = true;
	protected MenuItem searchMenuItem;
	protected MenuItem shareMenuItem;
	protected MenuItem addBookmarkMenuItem;
	protected MenuItem scrubberMenuItem;

	protected Scrubber mScrubber;
    protected SideNavigatorView mSideNavigatorView;
    protected String currentIssueId;
	protected Issue ourIssue;
	/**
	 * When true, showActionBar refuses to show the bar and navigation passes apply immersive mode.
	 * Request methods and drawer opening set or clear it.
	 */
	protected boolean hideActionBarOnScroll = false;
	protected SQLiteDatabase db;
	protected AppStudioViewPager mFlipper;
	/**
	 * Non-null while a toggle or a block is pending; request methods only schedule while it is
	 * null.
	 */
	protected ActionBarRunnable toggleActionBarRunnable;
	protected Handler delayedActionHandler = new Handler();
	protected AppStudioGATracker mGATracker = AppStudioCore.getInstance().getGATracker();
	protected HistoryManager historyManager;
	protected DrawerLayout mTabletDrawerLayout;
	protected Handler handler = new Handler();
    protected View mTocView;
	/**
	 * One-shot flag: set when a search result opens another issue, consumed on the next page
	 * change.
	 */
	private boolean highlightSearchString = false;
	protected AppStudioLeftMenuView mLeftMenu;
	protected AudioControllerBar mAudioControllerBar;
	private PageOrientation currentOrientation = PageOrientation.PORTRAIT;
	protected TabletSearchView tabletSearchView;
	/**
	 * Starts true because no popup exists yet; executeSearch uses it as its gate.
	 */
	private boolean searchPopupDismissed = true;

	/**
	 * The history manager is fetched at construction, before onCreate, so AppStudioCore must
	 * already be set up when the activity is created.
	 */
	public PageViewActivity()
	{
		historyManager = AppStudioCore.getInstance().getHistoryManager();
	}
	
	/**
	 * Watches the auto-rotate setting and reapplies the orientation rules for the last viewed page
	 * when it changes. It is registered only on sensor devices, in onResume, and removed in
	 * onPause.
	 */
	private ContentObserver deviceOrientationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			QASOrientationUtility.updateOrientationForDevice(PageViewActivity.this, selfChange, getPage(ourIssue.getLastViewedPageId()), PageViewActivity.this.db);
		}
	 };
	 
	/**
	 * Reacts only when the installed issue is the one shown, by flagging a reload for the next
	 * onResume rather than reloading right away.
	 */
	private IssueEventListener issueStateChangeListener = new IssueEventListener() {

        @Override
        public void handleIssueEvent(Event event) {
            String issueIdString = event.getStringProperty("ISSUE_ID");
            if (issueIdString != null && issueIdString.equals(currentIssueId)) {
                reinitializeOnResume = true;
            }
        }

        @Override
        public String getIssueIdentifier() {
            return currentIssueId;
        }
	};

	/**
	 * Registered in onResume and removed in onPause. Only the config-updated action prompts the
	 * new-issue dialog.
	 */
	protected BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String nextAction = intent.getAction();
			if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED
					.equals(nextAction)) {
				newIssueReminder();
			}
		}

	};

	@Override
	public void onChangePage(AppStudioViewPager.PageChangeType pageAction) {
	}

	/**
	 * The pager reports each settled page here. The page change is handled first, then the view is
	 * logged with its index.
	 */
	@Override
	public void onChangedPage(Page newPage, int pageIndex, boolean skipping,
			boolean byHistory) {
		doPageChangeAction(newPage, skipping, byHistory);
		Log.logPageView(newPage, pageIndex);
	}

	/**
	 * When byHistory is true the page is pushed onto the history stack. The scrubber follows the
	 * page, and advert bar hiding is applied only when a scrubber exists. The last viewed page is
	 * set in memory; onPause persists it through saveOurIssue. Any highlight left pending by a
	 * cross-issue search result is applied and then cleared.
	 */
	public void doPageChangeAction(Page newPage, boolean skipping,
			boolean byHistory) {
		if (byHistory) {
			AppStudioCore.getInstance().getHistoryManager().pushPage(newPage);
		}
		if(mScrubber != null) {
			mScrubber.setPage(newPage);
			if(Constants.ENABLE_HIDE_BARS_ON_ADVERT) {
				hideActionBarInAdvert(newPage);
			}
		}

		String newPageIdentifier = newPage.getIdentifier();
		ourIssue.setLastViewedPageId(newPageIdentifier);
		if(AppStudioGATracker.isGAEnabled()) mGATracker.trackArticlesPage(ourIssue, newPage, PageViewActivity.this.getCurPageNumber()+"");
		QASOrientationUtility.setProperOrientation(PageViewActivity.this, newPage, db);
        refreshBookmarkState(newPage);

		if(highlightSearchString){
			highlightSearchTermOnCurrentPage(AppStudioCore.searchQuery);
			highlightSearchString = false;
		}
	}

	/**
	 * Lazy content is refreshed before its type is read. If the refresh fails, the error is logged
	 * and the type check still runs. Adverts hide the bar; other pages show it again only in SHOW
	 * mode, after clearing the hide flag.
	 */
	public void hideActionBarInAdvert(Page newPage) {
		Content currentContent = newPage.getFirstContent(db);
		try {
			currentContent.refreshIfLazy(db);
		} catch (DatabaseException | NoSuchFieldException dbe) {
			Log.e(TAG, "refresh error " + dbe);
		}
		if(currentContent.getContentType() == ContentType.ADVERT) {
			showActionBar(false);
		}else {
			if (ActionBarOptions
					.getActionBarOption() == ActionBarOptions.SHOW) {
				hideActionBarOnScroll = false;
				showActionBar(true);
			}
		}
	}

	/**
	 * Uses the first content of the last viewed page, or null when that page cannot be found.
	 */
	public Content getIssueCurrentContents() {
		Page page = getPage(ourIssue.getLastViewedPageId());
		if(page != null) {
			return page.getFirstContent(AppStudioCore.getInstance().getReadableDatabase());
		}
		return null;
	}

	/**
	 * Writes the issue, including its last viewed page, with the writable database on a background
	 * thread. A failure is only logged, so the last viewed page is not persisted.
	 */
	public void saveOurIssue() {
		if (ourIssue == null) {
			return;
		}
		// The issue shown now is saved, even when a reload replaces ourIssue before the task runs.
		final Issue issue = ourIssue;
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				SQLiteDatabase writableDb = AppStudioCore.getInstance().getWritableDatabase();
				try {
					issue.save(writableDb);
				} catch (DatabaseException dbe) {
					Log.e(TAG, "Failed to save issue.", dbe);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Removes the install listener, which onPause leaves registered, clears page history and
	 * finishes. Callers that want the issue list start it themselves, as newIssueReminder does.
	 */
	public void finishAndStartIssueManagerStandalone() {
		AppStudioCore.getEventCentre().unregisterEventListener(
				"ISSUE_INSTALL_COMPLETE", issueStateChangeListener);
		AppStudioCore.getInstance().getHistoryManager().clearHistory();
		finish();
	}

	/**
	 * super is not called; finishing through finishAndStartIssueManagerStandalone both closes the
	 * screen and clears listeners and history.
	 */
	@Override
	public void onBackPressed() {
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        finishAndStartIssueManagerStandalone();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A recreated activity has no pager adapter yet: clearing the flag that onCreate set lets
		// onResume rebuild the pager and toggle the bar. A reload that an install marked while the
		// child screen was open stays.
		if (!mFlipper.isPagerAdapterAvailable()) {
			reinitializeOnResume = false;
		}
		// Contents and scrubber results navigate. A bookmark RESULT_OK flips the icon. TOC results
		// first restore the pager as media anchor, then navigate. Analytics run for every code
		// afterwards.
		if(requestCode == REQUEST_CODE_VIEW_CONTENTS
				|| requestCode == REQUEST_CODE_SCRUBBER_VIEW) {
			handleActivityCallBack(requestCode, data);
		}else if(requestCode == REQUEST_CODE_ADD_BOOKMARK && resultCode == Activity.RESULT_OK) {
			refreshBookmarkMenuItem(true);
			Toast.makeText(this, R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
		}else if(requestCode == REQUEST_CODE_TOC_VIEW) {
            AppStudioCore.getInstance().setMediaControllerAnchor(mFlipper);
            handleActivityCallBack(requestCode, data);
        }

		if(AppStudioGATracker.isGAEnabled()) trackGAEvents(requestCode, resultCode);

	}

	/**
	 * Video time is measured from the pager's recorded start to now, in milliseconds, narrowed to
	 * int. Bookmark and note events count only on RESULT_OK; share and mail events count whatever
	 * the result.
	 */
	public void trackGAEvents(int requestCode, int resultCode) {
		switch (requestCode) {
		case REQUEST_CODE_PLAY_VIDEO :
			long endTime = System.currentTimeMillis();
			long elapsedMillis  = endTime - mFlipper.getVideoStartTime();
			mGATracker.trackPlayVideoEvent(ourIssue, mFlipper.getWebVideoUrl(), mFlipper.getPageIdentifier(),  getCurPageNumber(), (int)elapsedMillis);
			break;

		case REQUEST_CODE_ADD_BOOKMARK :
			if(resultCode == Activity.RESULT_OK) {
				mGATracker.trackAddBookmarkEvent(ourIssue, this.getCurPageNumber());
			}
			break;
		case REQUEST_CODE_ADD_NOTE:
			if(resultCode == Activity.RESULT_OK) {
				mGATracker.trackAddNoteEvent(ourIssue, this.getCurPageNumber());
			}
			break;

		case REQUEST_CODE_SHARE_BY_INTENT :
		case REQUEST_CODE_SHARE_BY_EMAIL :
			mGATracker.trackShareEvent(ourIssue, requestCode, getCurPageNumber());
			break;

		case REQUEST_CODE_SEND_MAIL :
			mGATracker.trackEmailOnPageLinkEvent(ourIssue, getCurPageNumber());

		}
	}

	public int getCurPageNumber() {
		return mFlipper.getCurrentPageIndex();
	}

	/**
	 * With result data and a page id: a non-empty, different issue id triggers a reload of that
	 * issue at that page; otherwise the pager moves within the current issue after the orientation
	 * is fixed for the target page. An anchor, when given, is then scrolled to. Without data, only
	 * the orientation is restored for the last viewed page.
	 */
	public void handleActivityCallBack(int requestCode, Intent intent) {
		if(intent != null) {
			String pageIdentifier = intent
					.getStringExtra(EXTRA_KEY_PAGE_ID);
			String issueIdentifier = intent
					.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
			String pageAnchorId = intent
					.getStringExtra(EXTRA_KEY_PAGE_ANCHOR_ID);

			if (pageIdentifier != null) {
				if (issueIdentifier != null
						&& issueIdentifier.length() > 0
						&& !currentIssueId.equals(issueIdentifier)) {

					reinitializeIssue(issueIdentifier, pageIdentifier);
				} else {
					Page page = getPage(pageIdentifier);
					QASOrientationUtility.setProperOrientation(this, page, db);
					mFlipper.setPageByIdentifier(pageIdentifier, true);
				}

				if (pageAnchorId != null && !TextUtils.isEmpty(pageAnchorId)) {
					mFlipper.handleAnchor(pageAnchorId);
				}
			}
		}else {
			QASOrientationUtility.setProperOrientation(this, getPage(ourIssue.getLastViewedPageId()), db);
		}
	}

	public void onLowMemory() {
		super.onLowMemory();
		// Both calls only ask the VM to collect; neither guarantees a collection.
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * Mirrors onResume: it removes the orientation observer, config receiver and login listeners,
	 * saves the issue, stops interactive page elements and pauses audio. The install listener is
	 * deliberately left registered.
	 */
	protected void onPause()
	{
		super.onPause();
		if (AppStudioCore.getInstance().isSensor()) {
			getContentResolver().unregisterContentObserver(deviceOrientationObserver);
		}
		saveOurIssue();
		getAppConfigManager().unRegisterForApplicationConfigJsonUpdates(
				configUpdateReceiver);
		mFlipper.stopInteractiveElements();
		AudioControllerPlayer.onPause();

		final EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.unregisterEventListener(AppStudioLoginHelper.EVENT_LOGIN_SUCCESS, mSubscriptionLoginSuccess);
		eventCentre.unregisterEventListener(AppStudioLoginHelper.EVENT_LOGOUT, mSubscriptionLogout);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The new intent replaces the old one, so a later reinitializeIssue() reads its page id.
		setIntent(intent);
		if (AppStudioCore.getInstance().isSensor()) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		String newId = intent.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
		// A different issue only records the id and flags a reload; onResume does the work. A null
		// id here later makes doReinitializeIssue finish the activity.
		if(!currentIssueId.equals(newId))
		{
			reinitializeOnResume = true;
			currentIssueId = newId;

		} else if(!reinitializeOnResume) {
			try
			{
				// Same issue with no reload pending: refresh from the database and jump to the
				// intent's page, else its stored last page.
				db = AppStudioCore.getInstance().getReadableDatabase();

				ourIssue.refresh(db);
				mFlipper.setPageByIdentifier(intent.hasExtra(EXTRA_KEY_PAGE_ID) ? intent.getStringExtra(EXTRA_KEY_PAGE_ID) : ourIssue.getLastViewedPageId(), true);
			}
			catch(DatabaseException dbe)
			{
				Log.e(TAG, "Page on resume error " + dbe);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "Page on resume error " + e);
			}
		}

	}

	/**
	 * Three paths. A flagged reload rebuilds the issue. A missing pager adapter rebuilds it and
	 * queues a bar toggle after two seconds. Otherwise any pending search result is applied and
	 * interactive elements restart. Only the last two paths reapply orientation here. Listeners
	 * and receivers are then registered again, matching onPause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		if(reinitializeOnResume) {
			reinitializeOnResume = false;
			reinitializeIssue();
		} else {
			if(!mFlipper.isPagerAdapterAvailable()) {
				reinitializeIssue();
				requestToggleActionBarDelayed(2000L);
			} else {
				configureSearch();
				mFlipper.startInteractiveElements();
			}

			QASOrientationUtility.setProperOrientation(PageViewActivity.this, getPage(ourIssue.getLastViewedPageId()), db);
		}
		getAppConfigManager().registerForApplicationConfigJsonUpdates(configUpdateReceiver);

		refreshActionBar();
		final EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.registerEventListener(mSubscriptionLogout, AppStudioLoginHelper.EVENT_LOGOUT);
		eventCentre.registerEventListener(mSubscriptionLoginSuccess, AppStudioLoginHelper.EVENT_LOGIN_SUCCESS);

		if (AppStudioCore.getInstance().isSensor()) {

			getContentResolver().registerContentObserver(
					Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
					true, deviceOrientationObserver);
		}

	}

	public void refreshActionBar() {
        refreshBookmarkState(getPage(ourIssue.getLastViewedPageId()));
	}

	/**
	 * Applies a result chosen in SearchActivity. Another issue is reloaded at the result page; the
	 * same issue jumps to the page when one is given. The query is highlighted one second later so
	 * the target page has time to load.
	 */
	protected void configureSearch() {
		String oneTimeSearchIssueIdentifier = SearchActivity.oneTimeGetSearchIssueIdentifier();
		if(!TextUtils.isEmpty(oneTimeSearchIssueIdentifier))
		{
			if(!oneTimeSearchIssueIdentifier.equals(currentIssueId))
			{
				reinitializeIssue(oneTimeSearchIssueIdentifier, SearchActivity.oneTimeGetSearchPageIdentifier());
			}
			else
			{
				String searchIdentifier = SearchActivity.oneTimeGetSearchPageIdentifier();
				if(searchIdentifier != null)
				{
					mFlipper.setPageByIdentifier(searchIdentifier, true);
				}
			}
			mFlipper.postDelayed(new Runnable() {

				@Override
				public void run() {
					highlightSearchTermOnCurrentPage(SearchActivity.oneTimeGetQuery());

				}
			}, 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AudioControllerPlayer.onStop();
	}
	
	/**
	 * Reloads the current issue, starting at the intent's page id, or at the last viewed page when
	 * the intent has none.
	 */
	protected void reinitializeIssue() {
		reinitializeIssue(currentIssueId, getIntent().getStringExtra(EXTRA_KEY_PAGE_ID));
	}

    /**
     * The same issue reloads in place. For another issue, PageProperties reports whether it needs
     * hardware acceleration; since that is fixed per window, a mismatch starts a fresh
     * PageViewActivity instead of reloading. The intent extras are updated at once, even before
     * the callback runs, so recreation and later reloads use the new issue; a null page id keeps
     * the previous page extra.
     */
    public void reinitializeIssue(final String newIssueIdentifier, final String pageIdentifierToStartWith) {

        if (this.currentIssueId != null && this.currentIssueId.equals(newIssueIdentifier)) {
            doReinitializeIssue(newIssueIdentifier, pageIdentifierToStartWith);
        } else {
            final boolean isHardwareAccelerated = getIntent().getBooleanExtra(PageViewActivity.EXTRA_KEY_ACCELERATE, false);
            PageProperties.shouldAccelerateIssue(this, AppStudioCore.getInstance().getReadableDatabase(),
                    newIssueIdentifier, new PageProperties.AccelerationCallback() {

                        @Override
                        public void notifyAcceleration(boolean accelerated) {
                            if (accelerated != isHardwareAccelerated) {
                                AppStudioCore.getInstance().startPageViewActivity(PageViewActivity.this,
                                        newIssueIdentifier, pageIdentifierToStartWith, accelerated);
                            } else {
                                doReinitializeIssue(newIssueIdentifier, pageIdentifierToStartWith);

                            }

                        }

			});
		}
        getIntent().putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, newIssueIdentifier);
        if (pageIdentifierToStartWith != null) {
            getIntent().putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageIdentifierToStartWith);
        }
    }

    /**
     * A null id ends the activity. Opening at a specific page clears audio history. The issue is
     * read fresh, and db is replaced as well. The tablet search view is dropped because it is
     * bound to the old issue. Multi-issue apps with a left menu record the issue as last viewed
     * and refresh that menu.
     */
    protected void doReinitializeIssue(final String newIssueIdentifier, final String pageIdentifierToStartWith) {
        currentIssueId = newIssueIdentifier;
        if (currentIssueId == null) {
            finishAndStartIssueManagerStandalone();
            return;
        }

        if (pageIdentifierToStartWith != null) {
            AudioControllerPlayer.clearAudioHistory();
        }

        ourIssue = Issue.issueForIdentifier(db = AppStudioCore.getInstance().getReadableDatabase(), currentIssueId, true);

        Log.logIssueView(ourIssue);
        setupComponents(pageIdentifierToStartWith == null ? ourIssue.getLastViewedPageId() : pageIdentifierToStartWith);
        updateIssueTitle();
        tabletSearchView = null;
        if(!Constants.SINGLE_ISSUE_APP && mLeftMenu != null) {
            AppStudioCore.getInstance().getApplicationConfigManager().setLastViewedIssueIdentifier(this, db, ourIssue.getIdentifier());
            mLeftMenu.refreshMenuView(getOrientation());
            mLeftMenu.dismissCurrentReadingSection();
        }
        configureTocView();
    }

    /**
     * Issues in any other state, or a null issue, close the activity. Orientation is locked only
     * for issues that support just landscape or just portrait. The scrubber click listener is
     * installed only after the page scroll animation time, so taps before then do nothing.
     */
    protected void setupComponents(final String initialPageIdentifier) {
        // issue state 2 means the issue is ready to be displayed
        if (ourIssue != null && ourIssue.getIssueState() == 2) {
            if (ourIssue.getSupportedOrientation() == PageOrientation.LANDSCAPE.getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            if (ourIssue.getSupportedOrientation() == PageOrientation.PORTRAIT.getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            mFlipper.setOnChangedPageListener(this);
            mFlipper.initializeWithIssue(this, currentIssueId);
            // doReinitializeIssue already resolves null, so this fallback matters only for direct
            // callers.
            String toStartWith = initialPageIdentifier == null ? ourIssue.getLastViewedPageId() : initialPageIdentifier;
            mFlipper.setPageByIdentifier(toStartWith, true);
            final Scrubber scrubber = mScrubber;
            if (scrubber != null) {
                scrubber.initialize();
                scrubber.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mScrubber.setGalleryOnItemClickListener(new PageViewScrubber.OnItemClickListener() {
                            @Override
                            public void onItemClick(PageViewScrubber parent, View v, int position, long id) {
                                handleScrubberItemClickListener(position);
                            }
                        });

                    }
                }, Constants.PAGE_SCROLL_ANIMATION_TIME);
            }
            if (!Constants.SINGLE_ISSUE_APP) {
                historyManager.saveLastVisitedIssueToApplicationConfig(ourIssue.getIdentifier());
            }
        } else {
            finishAndStartIssueManagerStandalone();
        }
    }

    /**
     * An out-of-range position yields no page and only closes the drawer. Failures from
     * setCurrentPage are rethrown unchecked and crash the activity.
     */
    public void handleScrubberItemClickListener(int position) {
        Page newPage = mScrubber.getPageAtPosition(position);
        if (newPage != null) {
            try {
                mFlipper.setCurrentPage(newPage);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (mTabletDrawerLayout != null) {
            mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public Issue getCurrentIssue() {
		return ourIssue;
	}
	
	public String getCurrentIssueId() {
        return currentIssueId;
    }
	
	public boolean isNull(Object object) {
		return object == null;
	}
	
	/**
	 * Choosing view closes this reader and opens the issue manager activity; cancel only closes
	 * the dialog.
	 */
	public void newIssueReminder() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.new_issue).setMessage(R.string.view_new_issue).setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishAndStartIssueManagerStandalone();
                Intent intent = new Intent(PageViewActivity.this, AppStudioCore.getInstance().getIssueManagerActivityClass());
                startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel, null).show();
	}
	
	/**
	 * Only issues bought through a third-party subscription close on logout; other purchases stay
	 * readable.
	 */
	protected void handleThirdPartySubscriptionLogout() {
		if(ourIssue.getPurchaseMethod() == PurchaseMethods.THIRD_PARTY) {
			finishAndStartIssueManagerStandalone();
		}
	}
	
	/**
	 * Login and logout both only refresh the left menu's account section, when that menu exists.
	 */
	public void handleSubsLoginEvent() {
		if(mLeftMenu !=null ) {
			mLeftMenu.initializeAccount();
		}
	}
	
	public void handleLogout() {
		if(mLeftMenu !=null ) {
			mLeftMenu.initializeAccount();
		}
	}

	/**
	 * Refetches the readable database on every call and stores it in db, so all later queries use
	 * that handle. Lookup of a missing id is left to Page.pageForIdentifier.
	 */
	public Page getPage(String curPageIdentifier) {
		db = AppStudioCore.getInstance().getReadableDatabase();
		return Page.pageForIdentifier(db, curPageIdentifier);
	}
	
	public AudioControllerBar getAudioControllerBar() {
        return mAudioControllerBar;
	}

    /**
     * Registered in onResume and removed in onPause, so login changes while the activity is paused
     * are not seen here.
     */
    private EventListener mSubscriptionLogout = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            handleLogout();
            handleThirdPartySubscriptionLogout();
        }
    };

    private EventListener mSubscriptionLoginSuccess = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            handleSubsLoginEvent();
        }
    };
}
