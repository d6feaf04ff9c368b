/*
 * Tests the search index, the tablet search popup, phone search through SearchActivity, and
 * sharing the current page, all against one installed issue. The SystemSearch shadow replaces the
 * platform search call and keeps the bundle the reader hands it in a static field, which setUp
 * clears and the phone test replays into SearchActivity as its app data. The reader controller is
 * kept in a field so tests can rotate it or pause and resume it around the search screen.
 * loadCurrentPage fakes a page's pixel-ratio report and load finish, then returns the web view's
 * last loaded URL, where the highlight script appears.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.widget.EditText;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.view.AppStudioViewPagerAdapter;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.FeaturedItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSearchManager;

/** Search index, tablet and phone search, and sharing the current page, in the reader of cw-2024-05. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchShareTest.SystemSearch.class)
public class SearchShareTest {
    private static final String ISSUE = "cw-2024-05";
    /**
     * Tests without these qualifiers run in the default configuration, where the reader shows
     * portrait pages and search goes through the system.
     */
    private static final String TABLET = "sw720dp-w1280dp-h800dp-land";

    /** The system search UI: records what the reader hands it (it would send that on as APP_DATA). */
    @Implements(SearchManager.class)
    public static class SystemSearch extends ShadowSearchManager {
        /**
         * Static because Robolectric creates the shadow instance, so the tests reach the value
         * through the class.
         */
        static Bundle appData;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName activity, Bundle data, boolean global) {
            // Only records the bundle; no search UI is started.
            appData = data;
        }
    }

    /**
     * Kept so a test can change its configuration or move it through pause, restart and resume.
     */
    private ActivityController<? extends PageViewActivity> reader;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        // the search request that the previous test recorded
        SystemSearch.appData = null;
        AppTestSupport.installIssue(ISSUE);
    }

    @Test
    public void installIndexesOneVariantOfEachPageAndDeleteRemovesIt() {
        SearchDatabaseHelper index = AppStudio.getInstance().getSearchDatabaseHelper();
        // Upper case still matches, and only the portrait id comes back because one variant of
        // each page is indexed.
        assertEquals(Arrays.asList(ISSUE + "-p2-portrait"), pageIds(index.search(ISSUE, "LIGHTHOUSE")));
        // A null issue searches every issue, and the hits come in page order p1 then p2.
        assertEquals(Arrays.asList(ISSUE + "-p1-portrait", ISSUE + "-p2-portrait"), pageIds(index.search(null, "harbour")));
        SearchResult hit = index.search(ISSUE, "lighthouse").get(0);
        assertEquals("Harbour festival returns", hit.title);
        // The snippet begins with an ellipsis, and the asserted phrase is part of it.
        assertTrue(hit.snippet, hit.snippet.startsWith("…") && hit.snippet.contains("the lighthouse opens for evening tours"));
        assertEquals(0, index.search("cw-2024-06", "harbour").size());
        // A lone % finds nothing.
        assertEquals(0, index.search(ISSUE, "%").size());

        Issue issue = Issue.issueForIdentifier(AppStudio.getInstance().getReadableDatabase(), ISSUE, true);
        // Deleting through the store cell's action also removes the issue's entries from the index
        // once the idle has run.
        new FeaturedItem(issue, issue.config).requestDeleteIssue();
        AppTestSupport.idle();
        assertEquals(0, index.search(null, "harbour").size());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchKeepsItsResultsOnRotationAndJumpsToTheHitWithTheTermHighlighted() {
        PageViewActivity a = openReader();
        assertEquals(ISSUE + "-p2-landscape", a.mFlipper.getCurrentPage().getIdentifier());
        shadowOf(a).clickMenuItem(R.id.menu_search);
        AppTestSupport.idle();
        View popup = a.tabletSearchView;
        assertTrue(popup.isAttachedToWindow());
        // The local list is kept through both rotations below, so its count shows the same results
        // list survived.
        ListView list = search(popup, "dumplings");
        assertEquals(1, list.getAdapter().getCount());

        for (String orientation : new String[] {"+port", "+land"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            reader.configurationChange();
            AppTestSupport.idle();
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("dumplings", a.tabletSearchView.getCurrentQuery());
        }

        // The one hit belongs to a portrait page, yet on the landscape tablet the reader jumps to
        // the landscape p3.
        list.performItemClick(null, 0, 0); // a portrait page's hit (the index holds one variant)
        AppTestSupport.idle();
        assertEquals(ISSUE + "-p3-landscape", a.mFlipper.getCurrentPage().getIdentifier());
        // Choosing a hit dismisses the popup.
        assertFalse(popup.isAttachedToWindow());
        assertEquals("javascript:highlightAll('dumplings')", loadCurrentPage(a));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void aQueryWithoutMatchesListsNothing() {
        PageViewActivity a = openReader();
        shadowOf(a).clickMenuItem(R.id.menu_search);
        AppTestSupport.idle();
        ListView list = search(a.tabletSearchView, "zebra");
        assertEquals(0, list.getAdapter().getCount());
        // The popup shows its empty view when a query has no hits.
        assertEquals(View.VISIBLE, a.tabletSearchView.findViewById(R.id.tablet_search_empty).getVisibility());

        Bundle appData = new Bundle();
        appData.putString(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, ISSUE);
        // The results screen is built directly from a search intent whose app data names the
        // issue, just as the system would deliver it.
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "zebra").putExtra(SearchManager.APP_DATA, appData)).setup().get();
        list = results.findViewById(R.id.search_results);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(results.findViewById(R.id.search_empty), list.getEmptyView());
    }

    @Test
    public void phoneSearchListsTheHitsAndTheReaderJumpsToThePickedOneAndHighlightsIt() {
        PageViewActivity a = openReader();
        shadowOf(a).clickMenuItem(R.id.menu_search);
        // Opening search on the phone hands the system a bundle that carries the issue under this
        // key.
        assertEquals(ISSUE, SystemSearch.appData.getString("page_view_activity_extra_issue"));

        // Paused and stopped as if the results screen covered the reader.
        reader.pause().stop();
        // The recorded bundle is replayed as the app data, completing the round trip through
        // system search.
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "dumplings").putExtra(SearchManager.APP_DATA, SystemSearch.appData))
                .setup().get();
        ListView list = results.findViewById(R.id.search_results);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking a result finishes the results screen.
        assertTrue(results.isFinishing());

        // The reader applies the pick when it comes back to the front.
        reader.restart().start().resume();
        AppTestSupport.idle();
        assertEquals(ISSUE + "-p3-portrait", a.mFlipper.getCurrentPage().getIdentifier());
        assertEquals("javascript:highlightAll('dumplings')", loadCurrentPage(a));
        // Nothing is left to read here after the reader's resume.
        assertNull(SearchActivity.oneTimeGetSearchIssueIdentifier());
    }

    @Test
    public void shareWithACommentAsksForStorageFirstThenSendsTheComment() {
        PageViewActivity a = openReader();
        // p2, the opening page, is the page whose comment is shared.
        assertEquals(ISSUE + "-p2-portrait", a.mFlipper.getCurrentPage().getIdentifier());
        shadowOf(a).clickMenuItem(R.id.menu_share);
        // With no storage permission yet, share first requests it under this request code.
        assertEquals(PageViewActivity.REQUEST_PERMISSION_STORAGE_SHARING, shadowOf(a).getLastRequestedPermission().requestCode);
        // Drains the permission dialog from the queue so the check below sees only a share intent.
        shadowOf(a).getNextStartedActivityForResult(); // the system's permission dialog
        a.onRequestPermissionsResult(PageViewActivity.REQUEST_PERMISSION_STORAGE_SHARING,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial starts nothing.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // The permission is granted on the application before the result arrives.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(PageViewActivity.REQUEST_PERMISSION_STORAGE_SHARING,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PageViewActivity.REQUEST_CODE_SHARE_BY_INTENT, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("text/plain", share.intent.getType());
        // The shared text is the current page's comment.
        assertEquals("Tall ships are back in the harbour this weekend.", share.intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareWithoutACommentEmailsTheScreenshotThroughTheFileProvider() throws Exception {
        // Granted before the reader opens, so share starts at once without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageViewActivity a = openReader();
        // p3 has no comment, so share takes the screenshot path.
        a.mFlipper.setCurrentItem(1);
        AppTestSupport.idle();
        assertEquals(ISSUE + "-p3-portrait", a.mFlipper.getCurrentPage().getIdentifier());
        shadowOf(a).clickMenuItem(R.id.menu_share);
        ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PageViewActivity.REQUEST_CODE_SHARE_BY_EMAIL, share.requestCode);
        assertEquals("message/rfc822", share.intent.getType());
        // The read grant lets the chosen mail app open the content URI.
        assertTrue((share.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri screenshot = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.bririlin.appstudio.provider/files/shared_page.jpg", screenshot.toString());
        // Querying through the content resolver shows the screenshot file exists with a size above
        // zero.
        try (Cursor file = a.getContentResolver().query(screenshot, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    private PageViewActivity openReader() {
        // Stored in the field so tests can drive the controller later.
        reader = AppTestSupport.openReader(ISSUE);
        return reader.get();
    }

    /** Types the query into the tablet popup and presses the keyboard's search key. */
    private static ListView search(View popup, String query) {
        EditText field = popup.findViewById(R.id.tablet_search_query);
        field.setText(query);
        // Passing the search action to onEditorAction stands in for the keyboard's search key.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return popup.findViewById(R.id.tablet_search_results);
    }

    /** What the current page's WebView does when it loads: reports its pixel ratio, then finishes. */
    private static String loadCurrentPage(PageViewActivity a) {
        AppStudioWebView web = ((AppStudioViewPagerAdapter) a.mFlipper.getAdapter()).currentWebView();
        // The ratio report comes first, then a 300 ms idle, before the load is marked finished
        // with the last URL.
        shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("devicePixelRatio://1.0", "", 1, ConsoleMessage.MessageLevel.LOG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The longer idle runs whatever the reader posts after the load, so the returned URL is
        // the last one loaded, such as the highlight call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return shadowOf(web).getLastLoadedUrl();
    }

    private static List<String> pageIds(List<SearchResult> results) {
        // Keeps only the page identifiers, in the order the index returned them.
        List<String> ids = new ArrayList<String>();
        for (SearchResult result : results) {
            ids.add(result.pageIdentifier);
        }
        return ids;
    }
}
