/*
 * Supplies the pages of one issue to a ViewPager, with one web view page per entry, and tracks
 * which page is primary. The constructor and updatePagerAdapter fill the parallel arrays mPages
 * and mPageIds and the identifier map from a database query, and link each page to its successor.
 * instantiateItem builds or reuses a view for a position and returns the page identifier, which
 * serves as the key matched against view tags in isViewFromObject, destroyItem and
 * getItemPosition. setCurrentPage queues a HistoryRequest and moves the pager; setPrimaryItem then
 * consumes that request, records mIndex and reports the page to the pager. Interactive elements
 * are stopped before any page change and restarted once the new primary page is set.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppStudioViewPagerAdapter extends PagerAdapter {

    final private static String TAG = AppStudioViewPagerAdapter.class.getSimpleName();

    private AppStudioViewPager mPager;
    /**
     * Parallel to mPageIds: the page at index i has the id at index i, and the pager position
     * equals the array index.
     */
    private Page[] mPages = new Page[0];
    /**
     * Page set from before the last updatePagerAdapter call; getItemPosition compares against it
     * to detect pages that moved.
     */
    private Page[] mOldPages;
    private long[] mPageIds = new long[0];
    private PhoneViewPageFactory mPageViewFactory;
    private HashMap<String, Page> mPageMap;
    /**
     * Index of the current primary page; -1 before the first setPrimaryItem and again after each
     * updatePagerAdapter, so the next setPrimaryItem always counts as a change.
     */
    private int mIndex = -1;
    /**
     * Set while a programmatic jump is in progress so onPageSelected can tell it apart from a user
     * swipe.
     */
    private boolean mJumpingToPage = false;
    /**
     * Position the pager is heading to; instantiateItem staggers page loads by distance from it,
     * and setPrimaryItem clears it.
     */
    private int mTargetItem = -1;
    /**
     * Existing views of responsive pages, keyed by identifier, kept across a rebuild so
     * instantiateItem can reattach them instead of reloading.
     */
    private HashMap<String, ViewGroup> mResponsivePagesView;
    private SQLiteDatabase mDb;
    private Issue mIssue;
    /**
     * Pending navigation flags, queued by setCurrentPage and consumed by setPrimaryItem when the
     * matching index becomes primary.
     */
    private List<HistoryRequest> historyRequests = new ArrayList<HistoryRequest>();
    /**
     * Container passed to the latest setPrimaryItem; currentWebView searches it for the current
     * page view.
     */
    private ViewGroup mCurrentContainer;
    /**
     * Font size chosen for the issue; stays 0 when the issue has at most one font size.
     */
    private int mAppropriateFontSize = 0;

    final private static int UNSET_FEATURE_INDEX = -1;

    public AppStudioViewPagerAdapter(AppStudioViewPager pager, Issue issue, SQLiteDatabase db, boolean isTocPage) {
        mDb = db;
        mPager = pager;
        mIssue = issue;
        mPageMap = new HashMap<>();
        // The page change listener is installed before any page is loaded.
        initializePagerListener();
        PageOrientation orientation = QASUtility.getPageSupportedOrientation(mPager,issue);
        initializePageViewFactory(pager, orientation);

        try {
            List<Page> pageList = currentIssuePageList(db,orientation,isTocPage);
            if(isTocPage){
                // TOC mode keeps only the first page. With an empty list mPages stays empty, so
                // getCount returns 0 and getPage returns null.
                if(pageList.size() > 0) {
                    mPages = new Page[1];
                    mPageIds = new long [1];
                    Page page=pageList.get(0);
                    mPages[0] = page;
                    mPageIds[0] = page.getId();
                    mPageMap.put(page.getIdentifier(), page);

                }
            }else {
                mPages = new Page[pageList.size()];
                mPageIds = new long[pageList.size()];
                for (int i = 0; i < pageList.size(); i++) {
                    Page page = pageList.get(i);
                    // The first content's type is read for each page before it is stored; the
                    // result is not kept.
                    page.getFirstContent(mDb).getContentType();
                    mPages[i] = page;
                    mPageIds[i] = page.getId();
                    if (i < pageList.size() - 1) {
                        // Each page except the last is linked to the one after it, in display
                        // order, after any right-to-left reversal.
                        page.setNext(pageList.get(i + 1));
                    }
                    mPageMap.put(page.getIdentifier(), page);
                }
                // The full page set is published to AppStudioCore; the TOC branch does not publish
                // its single page.
                AppStudioCore.getInstance().setCurrentPageSet(mPages);
            }

        }catch(Exception ex){
                Log.e(TAG, "Failed to get the issue data.", ex);
                // On any failure the adapter falls back to an empty page set rather than a partial
                // one.
                reinitializePages();
        }
    }
    /**
     * Builds the display-ordered page list for the issue; it sets mAppropriateFontSize as a side
     * effect, which setCurrentPageByIdentifier later uses.
     */
    public List<Page> currentIssuePageList(SQLiteDatabase db,PageOrientation orientation,boolean isTocPage){
        Cursor cursor = null;
        List<Integer> fontList = Font.fontSizeForIssue(db,mIssue.getIdentifier());
        // With more than one available font size, pages are queried for a single chosen size;
        // otherwise the query ignores size.
        if(fontList.size() > 1){
            mAppropriateFontSize = Font.appropriateSizeForIssue(fontList,mIssue.getIdentifier());
            cursor =  Page.pagesForIssue(mDb, mIssue, orientation, mAppropriateFontSize);
        }else {
            cursor =  Page.pagesForIssue(mDb, mIssue, orientation);
        }
        List<Page> pageList = AppStudioCore.getInstance().filterIssuePages(cursor, 0, cursor.getCount(), isTocPage);
        String direction=mIssue.getDirection();
        // For right-to-left issues the list is reversed, so position 0 holds the last page in
        // reading order.
        if (Constants.RIGHT_TO_LEFT.equals(direction)) Collections.reverse(pageList);
        return pageList;
    }
    /**
     * Rebuilds the page set for the pager's current orientation and returns the position that
     * shows the same content as the page now current; returns 0 without changes when no page is
     * primary yet.
     */
    public int updatePagerAdapter(AppStudioViewPager pager, SQLiteDatabase db,boolean isTocPage) {
        if(mIndex == -1){
            return 0;
        }
        PageOrientation orientation = QASUtility.getPageSupportedOrientation(pager,pager.getIssue());
        initializePageViewFactory(pager, orientation);
        // Saved before mPages is replaced so getItemPosition can compare old and new positions.
        mOldPages = mPages;
        String targetIdentifier = null;
        int targetIndex = 0;
        mPageMap.clear();
        int responsiveIndex = 0;
        if(mResponsivePagesView == null){
            mResponsivePagesView = new HashMap<>();
        }else{
            mResponsivePagesView.clear();
        }
        try {
           // The current page's variation for the new orientation gives the identifier to locate
           // in the rebuilt list; without a variation the current identifier is used.
           Page targetVariation = null;
            if(orientation == PageOrientation.LANDSCAPE) {
                targetVariation = mPages[mIndex].getPageForVariation(db, PageOrientation.LANDSCAPE);
            }else{
                targetVariation = mPages[mIndex].getPageForVariation(db, PageOrientation.PORTRAIT);
            }
            if(targetVariation != null) {
                targetIdentifier = targetVariation.identifier;
            }else{
                targetIdentifier = mPages[mIndex].getIdentifier();
            }

            List<Page> pageList = currentIssuePageList(db,orientation,isTocPage);
            // Sized by the new list; it only ever holds the old set's responsive pages, in their
            // old order.
            Page [] responsivePages = new Page[pageList.size()];
            int resCounter = 0;
            // Responsive pages from the old set are kept as objects, and their views are found by
            // identifier tag so they survive the rebuild.
            for(int i=0;i<mPages.length;i++){
                if(mPages[i].isResponsive()){
                    ViewGroup resPageHolder=(ViewGroup)pager.findViewWithTag(mPages[i].getIdentifier());
                    if(resPageHolder != null) {
                        mResponsivePagesView.put(mPages[i].getIdentifier(),resPageHolder);
                    }
                    responsivePages[resCounter] = mPages[i];
                    resCounter++;
                }
            }
            if(isTocPage){
                if(pageList.size() > 0) {
                    mPages = new Page[1];
                    mPageIds = new long [1];
                    Page page=pageList.get(0);
                    boolean isResponsive = page.isResponsive();
                    // In TOC mode a responsive first page is replaced by the first responsive page
                    // from the old set.
                    mPages[0] = (isResponsive ? responsivePages[0]:page);
                    mPageIds[0] = (isResponsive ? responsivePages[0].getId():page.getId());
                    mPageMap.put(page.getIdentifier(), page);

                }
                // In TOC mode the method returns 0 here, and the page map holds the new list's
                // page even if the array holds the old object.
                mIndex = -1;
                return targetIndex;
            }
            mPages = new Page[pageList.size()];
            mPageIds = new long[pageList.size()];
            for (int i = 0; i < pageList.size(); i++) {
                Page page = pageList.get(i);
                boolean isResponsive = page.isResponsive();
                // The n-th responsive page in the new list is replaced by the n-th responsive page
                // of the old set. Example: old [A, R1, B, R2] and new [A', R1', B', R2'] give [A',
                // R1, B', R2].
                mPages[i] = (isResponsive ? responsivePages[responsiveIndex]:page);
                mPageIds[i] = (isResponsive ? responsivePages[responsiveIndex].getId():page.getId());
                Page pageObj = (isResponsive ? responsivePages[responsiveIndex]:page);
                if (i < pageList.size() - 1) {
                    int nextIndex = i+1;
                    if(pageList.get(nextIndex).isResponsive()){
                        // When the current page is responsive, responsiveIndex still points at
                        // itself, so the next responsive page is responsiveIndex+1. Otherwise
                        // responsiveIndex is the next responsive page not yet used.
                        pageObj.setNext((isResponsive ? responsivePages[responsiveIndex+1]:responsivePages[responsiveIndex]));
                    }else{
                        pageObj.setNext(pageList.get(nextIndex));
                    }
                }

                // Matched against the new list's own identifier, not the substituted page's, and
                // ignoring case; if nothing matches, targetIndex stays 0.
                if (targetIdentifier.equalsIgnoreCase(page.getIdentifier())) {
                    targetIndex = i;
                }

                // The map is keyed by the object actually stored in mPages, so lookups return the
                // reused responsive page.
                mPageMap.put(pageObj.getIdentifier(), pageObj);
                if(isResponsive){
                    responsiveIndex++;
                }
            }
            AppStudioCore.getInstance().setCurrentPageSet(mPages);
            // Resetting mIndex makes the next setPrimaryItem treat the restored position as a new
            // page and rerun finishUpdate.
            mIndex = -1;
        }catch(Exception ex){
                Log.e(TAG, "Failed to get the issue data.", ex);
                reinitializePages();
        }
        return targetIndex;
    }

    /**
     * Empties both arrays and the map together and publishes the empty set, so getCount returns 0
     * and the map stays consistent with the arrays.
     */
    private void reinitializePages() {
        mPages = new Page[0];
        mPageIds = new long[0];
        mPageMap = new HashMap<>();

        AppStudioCore.getInstance().setCurrentPageSet(mPages);
    }

    @Override
    public int getItemPosition(Object object) {
        Page oldPage = mPageMap.get(object);
        if (oldPage == null) {
            return POSITION_NONE;
        } else {
            int currentIndex = -1;
            int oldIndex = -1;
            for (int i = 0; i < mPages.length; i++) {
                // Identifiers are compared with ==, by reference, against the key object.
                if (mPages[i].getIdentifier() == object) {
                    currentIndex = i;
                    break;
                }
            }
            for (int i = 0; i < mOldPages.length; i++) {
                if (mOldPages[i].getIdentifier() == object) {
                    oldIndex = i;
                    break;
                }
            }
            if (oldIndex != currentIndex) {
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    /**
     * Smartphones get the phone factory; other devices get the tablet factory, which also takes
     * the page-margin setting. The factory is then initialised with the pager's context and
     * configures the pager.
     */
    public void initializePageViewFactory(AppStudioViewPager pager, PageOrientation orientation) {
        if(AppStudioCore.getInstance().isSmartPhone()) {
            mPageViewFactory = new PhoneViewPageFactory(mPager, orientation);
        }else {
            mPageViewFactory = new TabletViewPageFactory(mPager, orientation, isPageMarginEnabled(orientation));
        }
        mPageViewFactory.initializeFactory(pager.getContext());
        mPageViewFactory.configureViewPager();
    }
    
    /**
     * Margins apply only to landscape pages on tablets that are not small, and only when the issue
     * has no Android content for that orientation.
     */
    public boolean isPageMarginEnabled(PageOrientation orientation){
    	
    	 boolean pageMarginEnabled = true;
         if(PageOrientation.PORTRAIT == orientation 
        		 || AppStudioCore.getInstance().isSmallTablet()
        		 || Page.isAndroidContent(mDb, mIssue, orientation)){
        	return false;
         }
         return pageMarginEnabled;
    }

    @Override
    public float getPageWidth(int position) {
        // Width is left to the factory, which also receives the page count.
        return mPageViewFactory.getPageWidth(position,mPages.length);
    }

    private void initializePagerListener() {
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
               
                // Only user swipes stop interactive elements here, since setCurrentPage already
                // stopped them before a programmatic jump.
                if (!mJumpingToPage) {
                    // the user manually swiped a new page, stop any currently
                    // running interactive elements
                    stopInteractiveElements();
                }
                mJumpingToPage = false;
                // Passes mIndex, the index last recorded by setPrimaryItem, together with the
                // newly selected position.
                mPager.onPageSelected(mIndex, position);
            }
        });
    }

    public int getCurrentPageIndex() {
        return mIndex;
    }

    public Page getCurrentPage() {
        // With no primary page yet, the first page is reported as current.
        int index = mIndex;
        if (index == -1)
            index = 0;
        return getPage(index);
    }

    public Page getPage(int pageIndex) {
        if (mPages.length > 0 && pageIndex >= 0 && pageIndex < mPages.length) {
            return mPages[pageIndex];
        } else {
            return null;
        }
    }

    /**
     * Pages not in the current set are loaded from the database and resolved to the variation for
     * the pager's orientation and font size. If that yields a responsive page with the same
     * identifier, the variation for the opposite orientation is tried instead.
     */
    public void setCurrentPageByIdentifier(String identifier, boolean pushHistory, boolean invokedByHistory) throws Exception {
    	Page pageObj=null;
        Page page = mPageMap.get(identifier);
        if (page == null) {
            PageOrientation pageOrientation = PageOrientation.getPageOrientation(mPager);
            pageObj = Page.pageForIdentifier(mDb, identifier);
            pageObj = pageObj.getPageForVariation(mDb, pageOrientation,mAppropriateFontSize);
            if (pageObj.isResponsive() && pageObj.getIdentifier().equals(identifier)) {
                PageOrientation orientation = pageOrientation == PageOrientation.PORTRAIT ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
                pageObj = pageObj.getPageForVariation(mDb, orientation,mAppropriateFontSize);
            }
        } else {
            pageObj = page;
        }
        setCurrentPage(pageObj, pushHistory, invokedByHistory);
    }

    public void setCurrentPage(final Page p, boolean pushHistory, boolean invokedByHistory) throws Exception {
        if (p == null) {
            Log.w(TAG, "Cannot set pager to a null page.");
            return;
        }

        // Flagged before the pager moves so the resulting onPageSelected does not stop interactive
        // elements a second time.
        mJumpingToPage = true;
        stopInteractiveElements();

        // Refreshes the page's data before it is shown if it was loaded lazily.
        p.refreshIfLazy(mDb);

        long itemId = p.getId();
        int index=-1;
        // Takes the first index with this id. If the id is absent, index stays -1.
        for (int i = 0; i < mPageIds.length && index == -1; i++) {
            if (mPageIds[i] == itemId) {
                index = i;
            }
        }

        // Carries the caller's history flags to setPrimaryItem, which otherwise defaults to
        // pushHistory true and invokedByHistory false.
        HistoryRequest request = new HistoryRequest();
        request.pageIndex = index;
        request.pushHistory = pushHistory;
        request.invokedByHistory = invokedByHistory;
        // Only queued when setPrimaryItem can consume it: not for the page already shown, nor
        // for a page not in the set.
        if (index != -1 && index != mIndex) {
            historyRequests.add(request);
        }

        // Neighbouring pages scroll smoothly; longer jumps, or any jump with no primary page yet,
        // switch instantly. Example: from 4 to 5 diff is 1, so smooth; from 4 to 9 diff is 5, so
        // instant.
        int diff = index - mIndex;
        if (mIndex != -1 && diff <= 1 && diff >= -1) {
            mPager.setCurrentItem(index, true);
        } else {
            mPager.setCurrentItem(index, false);
        }
    }

    /**
     * Finds the view tagged with the current page's identifier inside the last primary container;
     * returns null before setPrimaryItem has run or when no such view is found.
     */
    public AppStudioWebView currentWebView() {
        if (mCurrentContainer != null) {
            String identifier = identifierForIndex(mIndex);
            if (identifier != null) {
                AppStudioWebViewPage pageView = (AppStudioWebViewPage)mCurrentContainer.findViewWithTag(identifier);
                if(pageView != null) {
                    return pageView.getWebView();
                }
            }
        }
        return null;
    }

    private String identifierForIndex(int index) {
        if (mPages.length > 0 && index >= 0 && index < mPages.length) {
            return mPages[index].identifier;
        }
        return null;
    }

    /**
     * Does nothing when there is no current web view.
     */
    public void stopInteractiveElements() {
        AppStudioWebView currentWebView = currentWebView();
        if (currentWebView != null) {
            currentWebView.finishInteractiveElements();
        }
    }

    /**
     * Called after each primary page change; with no current web view only a message is logged.
     */
    public void startInteractiveElements() {
        AppStudioWebView currentWebView = currentWebView();
        if (currentWebView != null) {
            currentWebView.scheduleInteractiveElements();
        } else {
            Log.i(TAG, "no current WebView so cannot start interactive elements");
        }
    }

    /**
     * Lets callers announce the destination position before the pager moves, so instantiateItem
     * can stagger loads around it.
     */
    public void noteTargetItem(int targetItem) {
        mTargetItem = targetItem;
    }

    /**
     * Returns the page identifier as the key object for this position; views are expected to carry
     * the same identifier as their tag.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Context c = container.getContext();
        final Page p = mPages[position];
        int delay = 1;
        // Loads are delayed by 100 ms per page of distance from the target, so the target page
        // loads first. Example: target 5, position 2 gives 300 ms; the target itself, or no
        // target, gets 1 ms.
        if (mTargetItem != -1) {
            delay = Math.abs(mTargetItem - position);
            if (delay != 0) {
                delay *= 100;
            } else {
                delay = 1;
            }
        }
        final String identifier = identifierForIndex(position);
        final AppStudioWebView webView;
        ViewGroup view = null;
        if(p.isResponsive() && mResponsivePagesView != null && mResponsivePagesView.size() > 0) {
            view = mResponsivePagesView.get(identifier);
        }
        // A responsive view saved by updatePagerAdapter is reattached and removed from the map, so
        // it is reused at most once.
        if (view != null) {
            container.addView(view);
            mResponsivePagesView.remove(identifier);
        } else {
            AppStudioWebViewPage webViewPage = mPageViewFactory.instantiateWebViewPage(c, container, identifier, mPager, position, mPages.length,p.isResponsive());
            webView = webViewPage.getWebView();
            // A ratio of -1 means the scale is not known yet, so loading waits until the scale
            // listener reports it.
            if (webView.getDevicePixelRatio() == -1) {
                final int finalDelay = delay;
                webView.setWebViewScaleListener(new AppStudioWebView.WebViewScaleListener() {
                    @Override
                    public void scaleDetermined(float scale) {
                        doLoadPageDelayed(p, webView, finalDelay);
                    }
                });
            } else {
                doLoadPageDelayed(p, webView, delay);
            }
            final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(container.getContext(), new ScaleListener());
            final GestureDetector tapGestureDetector = new GestureDetector(container.getContext(), new TapGestureListener());
            // The detectors only observe touches; returning false leaves the event to the web view
            // itself.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pinch detection for the scrubber runs only when the scrubber is enabled and
                    // the device is not a smartphone.
                    if(Constants.ENABLE_SCRUBBER && !AppStudioCore.getInstance().isSmartPhone()) {
                        scaleGestureDetector.onTouchEvent(event);
                    }
                    tapGestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            
        }

        return identifier;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Finds the page view by its identifier tag and detaches it from its parent.
        final ViewGroup pageView = (ViewGroup) container.findViewWithTag(object);
        ViewGroup pageParentView = (ViewGroup) pageView.getParent();
		if (pageParentView != null) {
		    pageParentView.removeView(pageView);
		}
    }

    @Override
    public int getCount() {
        return mPages != null ? mPages.length : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Views are matched to keys by equality with their tag.
        final Object tag = view.getTag();
        return object != null && object.equals(tag);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if(position < 0 || position  >= mPages.length) {
            Log.w(TAG, "Attempted to set pager position to " + position + " but the size is " + mPages.length);
            return;
        }
        if (mIndex != position) {

            mTargetItem = -1;
            mIndex = position;
            mCurrentContainer = container;
            HistoryRequest found=null;
            boolean invokedByHistory=false;
            boolean pushHistory = true;
            int pendingRequestPosition=-1;
            // The first queued request for this index is used and removed; requests for other
            // indices stay queued.
            for (int i = 0; i < historyRequests.size() && found == null; i++) {
                HistoryRequest historyRequest = historyRequests.get(i);
                if (historyRequest.pageIndex == mIndex) {
                    found = historyRequest;
                    pendingRequestPosition=i;
                }
            }
            if (found != null) {
                historyRequests.remove(pendingRequestPosition);
                invokedByHistory = found.invokedByHistory;
                pushHistory = found.pushHistory;
            }
            // The pager is told about the new page, with the history flags from setCurrentPage or
            // the defaults for a swipe.
            mPager.finishUpdate(mPages[mIndex], mIndex, invokedByHistory, pushHistory);
            startInteractiveElements();
        }
    }



    /**
     * The load is posted to the pager's handler after delay milliseconds; a failing load is logged
     * and leaves the page unloaded.
     */
    private void doLoadPageDelayed(final Page p, final AppStudioWebView webView, final int delay) {
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadPage(p, mIssue, mDb);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to load a page web view", ex);
                }
            }
        }, delay);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is clamped to 0.1–5, and any pinch-in (factor below 1) opens the scrubber
            // when the pager's context is a PageViewActivity.
            float scaleFactor = detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            if(scaleFactor < 1.0f){
                Context context = mPager.getContext();
                if( context instanceof PageViewActivity){
                    ((PageViewActivity) context).openScrubberView();
                }
            }
            return true;
        }
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            AppStudioWebView appstudioWebView = currentWebView();
            if (appstudioWebView != null && appstudioWebView.isCustomVideoView()) {
                mPager.hideActionBar();
                return true;
            }
            mPager.handleSimpleTap();
            return true;
        }

        /**
         * Only for paged web views: a fling over SWIPE_MIN_DISTANCE and faster than
         * SWIPE_THRESHOLD_VELOCITY animates the page stack. Example: start y 500, end y 350,
         * velocity 600 gives an upward move of 150 and calls animateToScroll(true); the reverse
         * gives false.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            if (currentWebView() != null && currentWebView().isPaged()) {
                try {
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        currentWebView().loadUrl("javascript:PageStackHelper.animateToScroll(true)");
                        return true;
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        currentWebView().loadUrl("javascript:PageStackHelper.animateToScroll(false)");
                        return true;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Attempted to scroll to section in page stack " +e.toString());
                }

            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            if (mPager.isTocActivity()) {
                if (e2.getY() - e1.getY() > SCROLL_MIN_DISTANCE) {
                    mPager.showActionBar();
                }else if (e1.getY() - e2.getY() > SCROLL_MIN_DISTANCE) {
                    mPager.hideActionBar();
                }
            } else {
                mPager.hideActionBar();
            }
            return false;
        }
    }

    /**
     * One pending navigation: the target position and the history flags that setPrimaryItem passes
     * on when that position becomes primary.
     */
    private static class HistoryRequest
    {
        public int pageIndex;
        public boolean pushHistory;
        public boolean invokedByHistory;
    }

    /**
     * Distances are in pixels of MotionEvent coordinates; the swipe threshold velocity is compared
     * with the fling's vertical velocity.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SCROLL_MIN_DISTANCE = 50;
    private static final int SWIPE_THRESHOLD_VELOCITY = 400;
}
