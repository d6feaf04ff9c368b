/*
 * Robolectric tests that drive the app's navigation: they tap left-menu sections, the table of
 * contents and both page scrubbers, then follow each started Intent by building the next screen
 * from it. Every test starts from a stub server and a reset app, installs issues through
 * AppTestSupport, and checks which screen opens with which extras. The public static Constants
 * flags are shared across tests, so the tests that change them rely on tearDown to restore them.
 * openReader must be called before returnTo, because returnTo drives the lifecycle of the reader
 * that openReader stored. tap and settle advance the main looper so that delayed drawer work has
 * run before anything is checked.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AppStudioViewPagerAdapter;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.FeaturedItemView;
import com.bririlin.appstudio.view.PageViewScrubber;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The left menu (its sections by the Constants flags) and the screens it opens, the table of contents, and both scrubbers. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * P2 and P3 are page identifiers built from ISSUE, for example "cw-2024-05-p2-portrait". The
     * tests show that the reader first opens on P2 and that P3 is the page after it.
     */
    private static final String ISSUE = "cw-2024-05";
    private static final String P2 = ISSUE + "-p2-portrait";
    private static final String P3 = ISSUE + "-p3-portrait";
    /**
     * Controller of the most recently opened reader. Only openReader sets it, and returnTo uses
     * it, so results always go to the last reader opened.
     */
    private ActivityController<? extends Activity> mReader;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins with the stub server started and the app
        // reset by AppTestSupport.
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        // The tests write these public static flags directly. Without this reset the values would
        // carry over into later tests in the same run. The first two go back to false and the
        // other two to true.
        Constants.ENABLE_MULTI_PUB = false;
        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_BOOKMARK = true;
        Constants.ENABLE_TABLET_NOTE = true;
    }

    @Test
    public void eachLeftMenuSectionOfTheReaderClosesTheDrawerAndOpensItsScreen() throws Exception {
        AppTestSupport.installIssue(ISSUE);
        PageViewActivity reader = openReader();
        DrawerLayout drawer = reader.findViewById(R.id.tablet_drawer_layout);
        // the reader's own issue is not offered as "currently reading"; featured is multi-publication only
        assertEquals(View.GONE, reader.findViewById(R.id.current_reading_section).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.featured_section).getVisibility());
        // Each row pairs a left-menu section id with the activity class that tapping it must
        // start. The loop casts both cells back to their types.
        Object[][] sections = {
                {R.id.store_section, AppStudioStoreActivity.class},
                {R.id.bookmark_section, TabletBookmarkListActivity.class},
                {R.id.note_section, TabletNoteActivity.class},
                {R.id.library_section, DownloadedActivity.class},
                {R.id.setting_section, AppStudioSettingsActivity.class}};
        for (Object[] section : sections) {
            // Passing false opens the drawer without animation, so it is open at once. It is
            // reopened on every pass because the previous tap closed it.
            drawer.openDrawer(GravityCompat.START, false);
            Intent next = tap(reader, (Integer) section[0]);
            // tap has only waited for the start delay, so settle finishes the close animation
            // before the drawer is checked.
            settle(drawer);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(((Class<?>) section[1]).getName(), next.getComponent().getClassName());
            // Building the screen from the captured Intent checks that it can start with those
            // extras and does not finish itself straight away.
            Activity screen = Robolectric.buildActivity(((Class<?>) section[1]).asSubclass(Activity.class), next).setup().get();
            assertFalse(screen.isFinishing());
        }

        // back on a top-level screen, "currently reading" reopens the reader's issue
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        TextView current = store.findViewById(R.id.current_reading_text);
        assertEquals("Currently reading: City Weekly May 2024", current.getText().toString());
        Intent again = tap(store, R.id.current_reading_section);
        assertEquals(AppStudio.getInstance().getPageViewActivityClass().getName(), again.getComponent().getClassName());
        assertEquals(ISSUE, again.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));

        // The reader is still the host here, so the privacy entry of the reader's own drawer is
        // the one being tested.
        Intent privacy = tap(reader, R.id.privacy_policy_section);
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        // The first WebView in the page's view tree must have last loaded the URL held in the
        // privacy_link string resource.
        assertEquals(reader.getString(R.string.privacy_link),
                shadowOf(findAll(page.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void libraryListsOnlyDownloadedIssuesAndATapOpensTheReader() throws Exception {
        AppTestSupport.installIssue(ISSUE);
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        Intent library = tap(store, R.id.library_section);
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class, library).setup().get();
        // Idling lets any pending main-looper work, such as issue list loading, finish before the
        // shown issues are read.
        AppTestSupport.idle();
        // the store lists both issues of the publication, the library only the installed one
        assertEquals(List.of("cw-2024-06", ISSUE), AppTestSupport.shownIssues(store));
        assertEquals(List.of(ISSUE), AppTestSupport.shownIssues(downloaded));
        // library is the active section: tapping it again opens nothing
        assertNull(tap(downloaded, R.id.library_section));

        // The first FeaturedItemView in the library is the only one, since the library lists just
        // ISSUE, and its cover is the tap target.
        findAll(downloaded.getWindow().getDecorView(), FeaturedItemView.class).get(0)
                .findViewById(R.id.featured_cover).performClick();
        AppTestSupport.idle();
        Intent reader = shadowOf(downloaded).getNextStartedActivity();
        assertEquals(AppStudio.getInstance().getPageViewActivityClass().getName(), reader.getComponent().getClassName());
        assertEquals(ISSUE, reader.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
    }

    @Test
    public void multiPublicationStoreOffersFeaturedAndItsOwnLibrary() throws Exception {
        Constants.ENABLE_MULTI_PUB = true;
        AppTestSupport.installIssue(ISSUE);
        // A second installed issue with a different identifier prefix. The library below must
        // leave it out.
        AppTestSupport.installIssue("gm-2024-spring");
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE), visibility(store,
                R.id.featured_section, R.id.store_section, R.id.library_section));

        // library: the installed issues of the store's publication only
        Intent library = tap(store, R.id.library_section);
        // The default of -1 makes the assertion fail when the extra is missing, unless the config
        // id itself happens to be -1.
        assertEquals(store.getApplicationConfigId(), library.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1));
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class, library).setup().get();
        assertEquals(List.of(ISSUE), AppTestSupport.shownIssues(downloaded));

        // featured: the newest issue of each publication; a publication's name opens its issue manager
        FeaturedManagerActivity featured = Robolectric.buildActivity(FeaturedManagerActivity.class,
                tap(store, R.id.featured_section)).setup().get();
        assertEquals(List.of("cw-2024-06", "gm-2024-spring"), AppTestSupport.shownIssues(featured));
        assertEquals(List.of(View.GONE), visibility(featured, R.id.library_section));
        assertNull(tap(featured, R.id.featured_section));
        // findViewById on the grid returns the first matching descendant, so this taps the
        // publication label of the first row shown.
        ListView grid = featured.findViewById(R.id.issue_grid);
        grid.findViewById(R.id.featured_publication).performClick();
        AppTestSupport.idle();
        Intent pub = shadowOf(featured).getNextStartedActivity();
        assertEquals(AppStudioStoreActivity.class.getName(), pub.getComponent().getClassName());
        AppStudioStoreActivity pubStore = Robolectric.buildActivity(AppStudioStoreActivity.class, pub).setup().get();
        assertEquals(List.of("cw-2024-06", ISSUE), AppTestSupport.shownIssues(pubStore));
    }

    @Test
    public void sectionsFollowTheSingleIssueBookmarkAndNoteFlags() {
        // The order of ids here matches the order of visibilities in both expected lists below.
        int[] sections = {R.id.store_section, R.id.library_section, R.id.bookmark_section, R.id.note_section,
                R.id.account_section, R.id.setting_section, R.id.privacy_policy_section};
        // In single-issue mode only the setting and privacy policy sections stay visible.
        Constants.SINGLE_ISSUE_APP = true;
        Activity single = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
                visibility(single, sections));

        // SINGLE_ISSUE_APP is cleared first, so the only difference left comes from the bookmark
        // and note flags, which hide both their sections and their dividers.
        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_BOOKMARK = false;
        Constants.ENABLE_TABLET_NOTE = false;
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
                visibility(store, sections));
        assertEquals(List.of(View.GONE, View.GONE), visibility(store, R.id.bookmark_divider, R.id.notes_divider));
    }

    @Test
    public void tocLinkReturnsTheReaderToThatPage() throws Exception {
        AppTestSupport.installIssue(ISSUE);
        PageViewActivity reader = openReader();
        // A freshly opened reader starts on P2, which is also the page the scrubber request
        // reports later.
        assertEquals(P2, reader.getCurrentIssue().getLastViewedPageId());
        assertEquals(View.GONE, reader.findViewById(R.id.scrubber_spinner).getVisibility());

        // The TOC button sits in the action bar's custom view. For an issue without TOC pages,
        // that whole view is hidden further down.
        reader.getSupportActionBar().getCustomView().findViewById(R.id.toc_view_image).performClick();
        // Started for a result with REQUEST_CODE_TOC_VIEW, so returnTo can route the result back
        // to the reader's result handling.
        IntentForResult toc = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PageViewActivity.REQUEST_CODE_TOC_VIEW, toc.requestCode);
        TocViewActivity tocView = Robolectric.buildActivity(TocViewActivity.class, toc.intent).setup().get();
        AppStudioViewPager pager = tocView.findViewById(R.id.toc_pager);
        // The TOC pager holds one page, the issue's p1 page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(ISSUE + "-p1-portrait", pager.getCurrentPage().getIdentifier());

        // the TOC page's link to c3, as the page's script sends it
        AppStudioWebView web = ((AppStudioViewPagerAdapter) pager.getAdapter()).currentWebView();
        ((AppStudioWebView.JavascriptHandler) shadowOf(web).getJavascriptInterface("javascriptHandler"))
                .handleNotification("navigateTo://{\"articleId\":\"c3\"}");
        AppTestSupport.idle();
        // Following a link finishes the TOC screen. returnTo then hands its result back to the
        // reader, which moves to P3.
        assertTrue(tocView.isFinishing());
        returnTo(toc, tocView);
        assertEquals(P3, reader.getCurrentIssue().getLastViewedPageId());
        assertEquals(1, reader.getCurPageNumber());

        // the drawer's table-of-contents entry opens the same screen
        ViewGroup tocMenu = reader.findViewById(R.id.toc_menu);
        assertEquals(View.VISIBLE, tocMenu.getVisibility());
        tocMenu.getChildAt(0).performClick();
        IntentForResult again = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(TocViewActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals(ISSUE, again.intent.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        // back from it: no result, the reader stays where it is
        TocViewActivity closed = Robolectric.buildActivity(TocViewActivity.class, again.intent).setup().get();
        // Pressing back without choosing a link sets no result of its own, so the reader's page
        // must not change.
        closed.onBackPressed();
        returnTo(again, closed);
        assertEquals(P3, reader.getCurrentIssue().getLastViewedPageId());

        // an issue without TOC pages: no TOC view or entry, the side navigator pages the reader instead
        AppStudio.getInstance().getWritableDatabase().execSQL("UPDATE Content SET contentType=? WHERE identifier=?",
                new Object[] {"ARTICLE", "c1"});
        PageViewActivity plain = openReader();
        assertEquals(View.GONE, plain.getSupportActionBar().getCustomView().getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.toc_menu).getVisibility());
        ViewGroup navigator = plain.findViewById(R.id.scrubber_spinner);
        assertEquals(View.VISIBLE, navigator.getVisibility());
        // The new reader resumes on P3, the last viewed page stored by the previous reader.
        assertEquals(P3, plain.getCurrentIssue().getLastViewedPageId());
        // The navigator's first child moves the reader back one page, here from P3 to P2.
        navigator.getChildAt(0).performClick();
        AppTestSupport.idle();
        assertEquals(P2, plain.getCurrentIssue().getLastViewedPageId());
    }

    @Test
    public void inDrawerScrubberFollowsThePageAndATapMovesTheReader() throws Exception {
        AppTestSupport.installIssue(ISSUE);
        PageViewActivity reader = openReader();
        // Runs 600 ms of delayed main-looper work so that the scrubber strip is filled in before
        // it is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        DrawerLayout drawer = reader.findViewById(R.id.tablet_drawer_layout);
        // The strip is the first child of the first PageViewScrubber under R.id.scrubber. It holds
        // one thumbnail for each reader page, here two: P2 and P3.
        ViewGroup strip = (ViewGroup) findAll(reader.findViewById(R.id.scrubber), PageViewScrubber.class).get(0).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        // The current page's thumbnail is fully opaque. After the tap, the alphas swap: 1.0 on the
        // chosen page and 0.5 on the other.
        assertEquals(1.0f, strip.getChildAt(0).getAlpha(), 0f);

        drawer.openDrawer(GravityCompat.START, false);
        strip.getChildAt(1).performClick();
        settle(drawer);
        assertEquals(P3, reader.getCurrentIssue().getLastViewedPageId());
        assertEquals(1.0f, strip.getChildAt(1).getAlpha(), 0f);
        assertEquals(0.5f, strip.getChildAt(0).getAlpha(), 0f);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void fullScreenScrubberChoiceMovesTheReaderAndBackChangesNothing() throws Exception {
        AppTestSupport.installIssue(ISSUE);
        PageViewActivity reader = openReader();
        // The menu item starts the full-screen scrubber for a result, passing the current page id,
        // P2, as an extra.
        shadowOf(reader).clickMenuItem(R.id.menu_scrubber);
        IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PageViewActivity.REQUEST_CODE_SCRUBBER_VIEW, request.requestCode);
        assertEquals(P2, request.intent.getStringExtra(ScrubberViewActivity.EXTRA_KEY_PAGE_ID));

        ScrubberViewActivity scrubber = Robolectric.buildActivity(ScrubberViewActivity.class, request.intent).setup().get();
        AppTestSupport.idle();
        ViewPager previews = scrubber.findViewById(R.id.scrubber_view_pager);
        // The scrubber shows three previews. Index 1 is current because P2 is the second page and
        // p1 is the first.
        assertEquals(3, previews.getAdapter().getCount());
        assertEquals(1, previews.getCurrentItem());
        // film strip: each section's colour; its title on the section's first page only
        RecyclerView strip = scrubber.findViewById(R.id.scrubber_flimstrip_recycler_view);
        // Rows 0 and 1 share the News colour, but only row 0, the first page of that section,
        // shows the title. Row 2 starts the Food section.
        String[][] expected = {{"News", "#3366cc"}, {"", "#3366cc"}, {"Food", "#cc6633"}};
        for (int i = 0; i < expected.length; i++) {
            TextView section = strip.getChildAt(i).findViewById(R.id.section_color_view);
            assertEquals(expected[i][0], section.getText().toString());
            // The section label's background must be a ColorDrawable whose colour equals the
            // parsed hex value.
            assertEquals(android.graphics.Color.parseColor(expected[i][1]),
                    ((android.graphics.drawable.ColorDrawable) section.getBackground()).getColor());
        }
        // a tap on the film strip shows that page's preview; a tap on the preview chooses it
        strip.getChildAt(2).performClick();
        AppTestSupport.idle();
        assertEquals(2, previews.getCurrentItem());
        // Finds the preview fragment for P3 by its "page_identifier" argument and taps its image.
        // Tapping the image chooses the page, while tapping the film strip only scrolled to it.
        for (androidx.fragment.app.Fragment f : scrubber.getSupportFragmentManager().getFragments()) {
            if (P3.equals(f.getArguments().getString("page_identifier"))) {
                f.getView().findViewById(R.id.scrubber_preview_image).performClick();
            }
        }
        assertTrue(scrubber.isFinishing());
        returnTo(request, scrubber);
        assertEquals(P3, reader.getCurrentIssue().getLastViewedPageId());

        // back: the scrubber returns nothing and the reader stays on its page
        shadowOf(reader).clickMenuItem(R.id.menu_scrubber);
        IntentForResult second = shadowOf(reader).getNextStartedActivityForResult();
        ScrubberViewActivity back = Robolectric.buildActivity(ScrubberViewActivity.class, second.intent).setup().get();
        // Back sets no chosen page, so after returnTo the reader stays on P3.
        back.onBackPressed();
        returnTo(second, back);
        assertEquals(P3, reader.getCurrentIssue().getLastViewedPageId());
    }

    @Test
    public void aSectionColourNameIsFoundUnderATurkishLocale() throws Exception {
        // The default locale is saved and restored in finally, so the Turkish locale cannot leak
        // into other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // a copy of ColorUtils loaded now builds its table of colour names under this locale
            ClassLoader app = ColorUtils.class.getClassLoader();
            // Reads the bytes of the ColorUtils class file from the class path.
            byte[] code = app.getResourceAsStream(ColorUtils.class.getName().replace('.', '/') + ".class").readAllBytes();
            // defineClass in a fresh child loader defines a second ColorUtils class without
            // delegating to the parent. Its static initializer therefore runs again under tr-TR,
            // while the copy already loaded was initialised under the original locale.
            Class<?> fresh = new ClassLoader(app) {
                Class<?> define() {
                    return defineClass(ColorUtils.class.getName(), code, 0, code.length);
                }
            }.define();
            // "Indigo" begins with a capital I, a letter whose case conversion under the Turkish
            // locale differs from other locales. The static method is invoked with a null
            // receiver, and its result is compared with the constant of the normally loaded class.
            assertEquals(ColorUtils.Indigo, fresh.getMethod("getColorValue", String.class).invoke(null, "Indigo"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private PageViewActivity openReader() {
        // The controller is kept, not just the activity, because returnTo must drive the reader's
        // lifecycle.
        ActivityController<? extends PageViewActivity> reader = AppTestSupport.openReader(ISSUE);
        mReader = reader;
        return reader.get();
    }

    /** The reader comes back to the front with what the finished child screen returned. */
    private void returnTo(IntentForResult request, Activity child) {
        // Pause, stop, restart and start mimic the reader returning to the front after a child
        // screen covered it. The result is delivered before resume, the order in which Android
        // calls onActivityResult.
        mReader.pause().stop().restart().start();
        // Delivers the child's result code and result Intent as they stood when it finished. For a
        // child closed with back, that is whatever it left unset.
        shadowOf(mReader.get()).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        mReader.resume();
        AppTestSupport.idle();
    }

    /** Taps a left-menu section and returns the screen it starts once the drawer has had time to close. */
    private static Intent tap(Activity host, int section) {
        host.findViewById(section).performClick();
        // Waits for the close delay plus 100 ms of margin, so that a start posted after the drawer
        // closes has already run. Returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME + 100));
        return shadowOf(host).getNextStartedActivity();
    }

    /** Lets the drawer's close animation run to its end (Robolectric draws no frames to drive it). */
    private static void settle(DrawerLayout drawer) {
        // Idling for the animation time and then calling computeScroll moves the drawer's scroller
        // to its end, so isDrawerOpen reports the final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME));
        drawer.computeScroll();
        AppTestSupport.idle();
    }

    /**
     * Returns visibilities in the same order as the ids given. A missing id would throw a
     * NullPointerException rather than add an entry.
     */
    private static List<Integer> visibility(Activity screen, int... ids) {
        List<Integer> seen = new ArrayList<Integer>();
        for (int id : ids) {
            seen.add(screen.findViewById(id).getVisibility());
        }
        return seen;
    }

    /**
     * A depth-first, pre-order walk that includes the root itself, so found.get(0) is the first
     * match in layout order.
     */
    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
