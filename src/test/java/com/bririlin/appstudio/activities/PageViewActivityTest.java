/*
 * Drives the reader activity under Robolectric on one installed sample issue, always starting from
 * a store activity built in setUp. A reader is obtained by posting the store's view request
 * through the event centre and building whichever activity class the store then started, so the
 * same path yields the tablet or the phone reader. Page web views only load once a pixel ratio is
 * reported, so every open, swipe and rotation is followed by a faked console report and a
 * one-second looper idle. Swipes and taps are synthesised MotionEvents, and the tests check the
 * pager, action bar, scrubber thumbnails, history and stored issue row.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.constants.ActionBarOptions;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AppStudioViewPagerAdapter;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.AppStudioWebViewPage;
import com.bririlin.appstudio.view.PageViewScrubber;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The reader: open, page through, rotate, action bar, acceleration, leave. A landscape tablet unless noted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class PageViewActivityTest {
    /**
     * Page identifiers asserted below are this identifier plus a page number and an orientation
     * suffix.
     */
    private static final String ISSUE = "cw-2024-05";
    /**
     * Both readRequest and startPageViewActivity start the reader from this activity, and tests
     * read the started intent back from its shadow.
     */
    private StoreActivity store;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        AppTestSupport.installIssue(ISSUE);
        // Built after the install, so each test begins with the issue present and no reader open.
        store = Robolectric.buildActivity(StoreActivity.class).setup().get();
    }

    /**
     * theActionBarFollowsItsMode and backOrHomeWithoutTheLeftNavigationLeavesForTheStore change
     * these static fields; restoring them here keeps later tests at INTERACTIVE with the left
     * navigation enabled.
     */
    @After
    public void restoreModes() {
        ActionBarOptions.actionBarOption = ActionBarOptions.INTERACTIVE;
        Constants.ENABLE_TABLET_PAGE_LEFT_NAV = true;
    }

    @Test
    public void opensAtThePageIdPageElseTheLastViewedPageElseTheFirstAndClosesForANotInstalledIssue() {
        // the store cell's read action; a fresh issue opens at its first reader page (the TOC page is not paged)
        ActivityController<PageViewActivity> reader = open(readRequest(ISSUE));
        // On this landscape tablet the store starts the base reader class, not the phone subclass
        // checked in aPhoneOpensThePhoneReader.
        assertEquals(PageViewActivity.class.getName(), reader.getIntent().getComponent().getClassName());
        assertEquals("cw-2024-05-p2-landscape", pager(reader).getCurrentPage().getIdentifier());
        reader.pause().stop().destroy();

        // a page id (here the portrait page) opens that page in the orientation shown
        AppStudio.getInstance().startPageViewActivity(store, ISSUE, "cw-2024-05-p3-portrait");
        // The id asked for is the portrait page, but the landscape device gets that page's
        // landscape variant, at index 1 because p2 sits at index 0.
        reader = open(shadowOf(store).getNextStartedActivity());
        assertEquals("cw-2024-05-p3-landscape", pager(reader).getCurrentPage().getIdentifier());
        assertEquals(1, pager(reader).getCurrentPageIndex());
        reader.pause().stop().destroy();

        // without a page id: the last viewed page
        reader = open(readRequest(ISSUE));
        assertEquals("cw-2024-05-p3-landscape", pager(reader).getCurrentPage().getIdentifier());

        // the open reader, brought to the front with a page id
        reader.pause().stop();
        AppStudio.getInstance().startPageViewActivity(store, ISSUE, "cw-2024-05-p2-landscape");
        // The stopped reader receives the new request as a new intent instead of a second activity
        // being built; the idle lets it move the pager.
        reader.newIntent(shadowOf(store).getNextStartedActivity()).start().resume();
        AppTestSupport.idle();
        assertEquals("cw-2024-05-p2-landscape", pager(reader).getCurrentPage().getIdentifier());

        // an issue that is not installed closes the reader (in onResume: a device never shows its window)
        AppStudio.getInstance().startPageViewActivity(store, "cw-2024-06");
        // Only create, start and resume are run, and the check is that the reader has begun
        // finishing by the end of resume.
        Activity closed = Robolectric.buildActivity(PageViewActivity.class, shadowOf(store).getNextStartedActivity())
                .create().start().resume().get();
        assertTrue(closed.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void aPhoneOpensThePhoneReader() {
        ActivityController<PageViewActivity> reader = open(readRequest(ISSUE));
        // Under the phone qualifiers the store starts the phone subclass, and it shows the
        // portrait variant.
        assertTrue(reader.get() instanceof SmartPhonePageViewActivity);
        assertEquals("cw-2024-05-p2-portrait", pager(reader).getCurrentPage().getIdentifier());
    }

    @Test
    public void aSwipeShowsTheNextPageAndStoresItAsTheLastViewedPage() throws Exception {
        ActivityController<PageViewActivity> reader = open(readRequest(ISSUE));
        AppStudioViewPager pager = pager(reader);
        // one web view per page, each loading its page's HTML from the installed bundle
        assertEquals("p2/", loadedPage(pager, "cw-2024-05-p2-landscape"));
        assertEquals("p3/", loadedPage(pager, "cw-2024-05-p3-landscape"));

        swipeToNextPage(pager);
        assertEquals("cw-2024-05-p3-landscape", pager.getCurrentPage().getIdentifier());
        // The scrubber highlights the thumbnail at the new pager position.
        assertEquals(1, selectedThumbnail(reader.get()));
        // The swipe pushed the page it left onto the history, so pop-and-peek yields p2.
        assertEquals("cw-2024-05-p2-landscape", AppStudio.getInstance().getHistoryManager().popAndPeekPageId());
        // The last viewed page is checked only after pause, the point where the reader stores it.
        reader.pause();
        assertEquals("cw-2024-05-p3-landscape", storedIssue().getLastViewedPageId());
        assertEquals(ISSUE, AppStudio.getInstance().getApplicationConfigManager()
                .getLastViewedIssueIdentifier(store, AppStudio.getInstance().getReadableDatabase()));
        reader.stop().destroy();

        // right to left: the pages run reversed and a fresh issue opens at the end of the pager
        Issue issue = storedIssue();
        // The direction change is saved to the database before a new reader opens, since the
        // reader builds its pages from the stored issue.
        issue.setDirection(Constants.RIGHT_TO_LEFT);
        issue.setLastViewedPageId(null);
        issue.save(AppStudio.getInstance().getWritableDatabase());
        pager = pager(open(readRequest(ISSUE)));
        // Reversed, adapter position 0 holds p3; with two pages the end of the pager is index 1,
        // which shows p2.
        assertEquals("cw-2024-05-p3-landscape", ((AppStudioViewPagerAdapter) pager.getAdapter()).getPage(0).getIdentifier());
        assertEquals("cw-2024-05-p2-landscape", pager.getCurrentPage().getIdentifier());
        assertEquals(1, pager.getCurrentPageIndex());
    }

    @Test
    public void turningATabletShowsTheSamePageInTheNewOrientation() {
        AppStudio.getInstance().startPageViewActivity(store, ISSUE, "cw-2024-05-p3-landscape");
        ActivityController<PageViewActivity> reader = open(shadowOf(store).getNextStartedActivity());
        PageViewActivity activity = reader.get();

        // setQualifiers with a leading plus changes only the orientation; configurationChange then
        // hands the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+port");
        reader.configurationChange();
        AppTestSupport.idle();
        // The portrait pages are new web views, so they need their own pixel-ratio report before
        // they load.
        reportPixelRatio(pager(reader));
        // The same instance means the reader handled the rotation itself rather than being
        // recreated.
        assertEquals(activity, reader.get());
        assertEquals("cw-2024-05-p3-portrait", pager(reader).getCurrentPage().getIdentifier());
        assertEquals(1, pager(reader).getCurrentPageIndex());
        assertEquals("p3/", loadedPage(pager(reader), "cw-2024-05-p3-portrait"));
        // The highlighted thumbnail stays on the same page index across the rotation.
        assertEquals(1, selectedThumbnail(activity));

        RuntimeEnvironment.setQualifiers("+land");
        reader.configurationChange();
        AppTestSupport.idle();
        assertEquals("cw-2024-05-p3-landscape", pager(reader).getCurrentPage().getIdentifier());
    }

    @Test
    public void theActionBarFollowsItsMode() {
        // INTERACTIVE: a tap on the page toggles the bar after its delay
        ActivityController<PageViewActivity> reader = open(readRequest(ISSUE));
        assertTrue(reader.get().getSupportActionBar().isShowing());
        // Each tap is followed by a one-second idle, which covers the bar's toggle delay.
        tapPage(pager(reader));
        assertFalse(reader.get().getSupportActionBar().isShowing());
        tapPage(pager(reader));
        assertTrue(reader.get().getSupportActionBar().isShowing());
        reader.pause().stop().destroy();

        ActionBarOptions.actionBarOption = ActionBarOptions.SHOW;
        reader = open(readRequest(ISSUE));
        // In SHOW mode a tap leaves the bar visible.
        tapPage(pager(reader));
        assertTrue(reader.get().getSupportActionBar().isShowing());
        reader.pause().stop().destroy();

        ActionBarOptions.actionBarOption = ActionBarOptions.HIDE;
        reader = open(readRequest(ISSUE));
        tapPage(pager(reader));
        assertFalse(reader.get().getSupportActionBar().isShowing());
        DrawerLayout drawer = reader.get().findViewById(R.id.tablet_drawer_layout);
        // In HIDE mode the bar stays hidden and the scrubber drawer cannot be opened.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(reader.get().findViewById(R.id.scrubber)));
    }

    @Test
    public void anIssueWithAnAcceleratedPageOpensAccelerated() {
        // A default of true that still reads false proves the extra is present and false; the
        // check at 194 uses the opposite default for the same reason.
        assertFalse(readRequest(ISSUE).getBooleanExtra(PageViewActivity.EXTRA_KEY_ACCELERATE, true));
        // Marking any one page of the issue accelerated is enough to turn the flag on for the next
        // request.
        AppStudio.getInstance().getWritableDatabase().execSQL("UPDATE Page SET accelerated=1 WHERE identifier=?",
                new Object[] {"cw-2024-05-p3-landscape"});
        assertTrue(readRequest(ISSUE).getBooleanExtra(PageViewActivity.EXTRA_KEY_ACCELERATE, false));
    }

    @Test
    public void pageLookupsKeepToTheAskedRangeAndFontSize() throws Exception {
        SQLiteDatabase db = AppStudio.getInstance().getWritableDatabase();
        // the last of the landscape pages p1, p2, p3, walked back from
        List<Page> last = AppStudio.getInstance().filterIssuePages(
                Page.pagesForIssue(db, storedIssue(), PageOrientation.LANDSCAPE), 2, 1, false);
        assertEquals(1, last.size());
        assertEquals("cw-2024-05-p3-landscape", last.get(0).getIdentifier());

        // p2 in landscape at font size 1 and, as a copy of it, at font size 2
        String large = "cw-2024-05-p2-large", landscape = "cw-2024-05-p2-landscape";
        // After this, p2 landscape exists at font size 1, and the insert below adds a font-size-2
        // row that copies its orientation, issue, position and file.
        db.execSQL("UPDATE Page SET fontSize=1 WHERE identifier=?", new Object[] {landscape});
        db.execSQL("INSERT INTO Page (identifier, orientation, fontSize, issue, issuePosition, fileUrl) SELECT ?, orientation, 2, "
                + "issue, issuePosition, fileUrl FROM Page WHERE identifier=?", new Object[] {large, landscape});
        // Subqueries resolve both page ids, so the copied content rows point at the new page's
        // _id.
        db.execSQL("INSERT INTO PageContent (page, content, pageOfContent) SELECT (SELECT _id FROM Page WHERE identifier=?), "
                + "content, pageOfContent FROM PageContent WHERE page=(SELECT _id FROM Page WHERE identifier=?)", new Object[] {large, landscape});
        Page portrait = Page.pageForIdentifier(db, "cw-2024-05-p2-portrait");
        // The variation lookup picks the row matching both orientation and font size, so sizes 1
        // and 2 return different pages.
        assertEquals(landscape, portrait.getPageForVariation(db, PageOrientation.LANDSCAPE, 1).getIdentifier());
        assertEquals(large, portrait.getPageForVariation(db, PageOrientation.LANDSCAPE, 2).getIdentifier());
    }

    @Test
    public void backOrHomeWithoutTheLeftNavigationLeavesForTheStore() {
        ActivityController<PageViewActivity> reader = open(readRequest(ISSUE));
        swipeToNextPage(pager(reader));
        // Back leaves even after a swipe, rather than stepping back to p2.
        reader.get().onBackPressed();
        assertTrue(reader.get().isFinishing());
        assertFalse(store.isFinishing());
        // Leaving the reader empties the page history.
        assertNull(AppStudio.getInstance().getHistoryManager().popAndPeekPageId());

        // with the left navigation, home opens the drawer
        reader = open(readRequest(ISSUE));
        // The home item is handled without finishing the reader while the left navigation is
        // enabled.
        shadowOf(reader.get()).clickMenuItem(android.R.id.home);
        assertFalse(reader.get().isFinishing());

        Constants.ENABLE_TABLET_PAGE_LEFT_NAV = false;
        reader = open(readRequest(ISSUE));
        shadowOf(reader.get()).clickMenuItem(android.R.id.home);
        assertTrue(reader.get().isFinishing());
    }

    /** The store cell's read action: the request it sends and the activity the store starts for it. */
    private Intent readRequest(String issue) {
        // Once the idle has delivered the event, the store has started the reader, and its intent
        // is taken from the store's started-activity queue.
        Bundle b = new Bundle();
        b.putString("ISSUE_ID", issue);
        AppStudio.getEventCentre().send("ISSUE_VIEW_REQUEST", b);
        AppTestSupport.idle();
        return shadowOf(store).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<PageViewActivity> open(Intent intent) {
        try {
            // The class is loaded from the started intent's component, so the same helper builds
            // the tablet or phone reader; a missing class fails the test as an AssertionError.
            Class<PageViewActivity> type = (Class<PageViewActivity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<PageViewActivity> reader = Robolectric.buildActivity(type, intent).setup();
            // The idle runs work posted during setup before the pixel ratio is reported.
            AppTestSupport.idle();
            reportPixelRatio(pager(reader));
            return reader;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static AppStudioViewPager pager(ActivityController<PageViewActivity> reader) {
        return reader.get().findViewById(R.id.flipper);
    }

    /** What a page's script reports on attach; the adapter loads the page once it is known. */
    private static void reportPixelRatio(AppStudioViewPager pager) {
        // Only web views still at -1 have had no report, so pages that already loaded are not
        // reported twice.
        for (int i = 0; i < pager.getChildCount(); i++) {
            AppStudioWebView webView = ((AppStudioWebViewPage) pager.getChildAt(i)).getWebView();
            if (webView.getDevicePixelRatio() == -1) {
                shadowOf(webView).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage("devicePixelRatio://2", "", 0, ConsoleMessage.MessageLevel.LOG));
            }
        }
        // The one-second idle lets the adapter run the page loads it posts once the ratio is
        // known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The folder (under the issue's) whose HTML the page's web view loaded. */
    private static String loadedPage(AppStudioViewPager pager, String pageId) {
        // Page views are tagged with their page identifier, which is how a page is found here and
        // in tapPage.
        AppStudioWebView webView = ((AppStudioWebViewPage) pager.findViewWithTag(pageId)).getWebView();
        String base = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
        assertTrue(base, base.contains("/issues/" + ISSUE + "/"));
        // Searching back from one before the end skips the trailing slash: a base ending in …/p2/
        // yields p2/.
        return base.substring(base.lastIndexOf('/', base.length() - 2) + 1);
    }

    /** A finger drag from right to left across the pager: the next page. */
    private static void swipeToNextPage(AppStudioViewPager pager) {
        // The drag starts at 90% of the width and moves left in eight 10 ms steps to 10%, covering
        // 80% of the width in 90 ms.
        float width = pager.getWidth(), y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.1f), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
        // the frames that play the settling scroll (nothing draws under Robolectric)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no drawing, these calls advance the pager's settling scroll by hand after the idle.
        pager.computeScroll();
        pager.computeScroll();
        // The swipe can bring in a new neighbour page whose web view still needs its ratio.
        reportPixelRatio(pager);
    }

    /** A finger tap on the current page, then the wait for the tap to be confirmed and the bar's delay. */
    private static void tapPage(AppStudioViewPager pager) {
        // The tap goes to the current page's web view, not to the pager.
        View page = ((AppStudioWebViewPage) pager.findViewWithTag(pager.getCurrentPage().getIdentifier())).getWebView();
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // One second covers both the tap confirmation and the action bar's delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Position of the highlighted thumbnail of the scrubber (drawer) strip, or -1. */
    private static int selectedThumbnail(Activity reader) {
        ViewGroup scrubber = reader.findViewById(R.id.scrubber);
        for (int i = 0; i < scrubber.getChildCount(); i++) {
            if (scrubber.getChildAt(i) instanceof PageViewScrubber) {
                // The strip is the scrubber's first child, and the selected thumbnail is the first
                // one at full opacity.
                ViewGroup strip = (ViewGroup) ((PageViewScrubber) scrubber.getChildAt(i)).getChildAt(0);
                for (int j = 0; j < strip.getChildCount(); j++) {
                    if (strip.getChildAt(j).getAlpha() == 1f) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }

    private static Issue storedIssue() {
        // Re-read from the database on each call, so values the reader saved are seen.
        return Issue.issueForIdentifier(AppStudio.getInstance().getReadableDatabase(), ISSUE, true);
    }
}
