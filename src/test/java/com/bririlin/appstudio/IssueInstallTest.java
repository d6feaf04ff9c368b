/*
 * Drives the store screen's issue cells under Robolectric against the stub server and checks each
 * install path: download and unpack, a failed or broken bundle, cancel and task removal, delete
 * and its recovery through a config refresh, update of a modified issue, auto-download of the
 * latest issue, and purchase. Each test calls openStore first, which starts the app, loads the
 * config, builds the store activity and registers a listener that appends install events to the
 * shared events list. The cell, action, tap and issue helpers read core and store, so they only
 * work after openStore. Downloads stay queued in the shadow DownloadManager until
 * AppTestSupport.completeDownloads plays the host's part, and queued reports whatever has not yet
 * succeeded.
 */
package com.bririlin.appstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bririlin.appstudio.activities.AppStudioStoreActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.config.ConfigParserTask;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.FeaturedItemView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Download and install, cancel, delete, update, auto-download and purchase, from the store screen's cells. */
@RunWith(RobolectricTestRunner.class)
public class IssueInstallTest {
    /**
     * Identifiers of the two issues in pub1's feed; the tests expect MAY's cell to offer Download
     * and JUNE's to offer Buy.
     */
    private static final String MAY = "cw-2024-05", JUNE = "cw-2024-06";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by openStore's listener as "EVENT issueId" strings; tests clear it when they only
     * want to check what follows an action.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Both are set only in openStore, so a helper called before it fails on a null reference.
     */
    private AppStudio core;
    private AppStudioStoreActivity store;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        // openStore is left to each test so that a test can set a static Constants flag before the
        // app starts, as the auto-download test does.
        AppTestSupport.resetApp();
    }

    /** Robolectric's download cursor lacks isAfterLast, which AppStudioService.onTaskRemoved walks by. */
    @Implements(DownloadManager.class)
    public static class DownloadCursorShadow extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public boolean isAfterLast() {
                    // isAfterLast becomes true once the position reaches the count: with 2 rows,
                    // positions 0 and 1 give false, and moving past the last row to position 2
                    // gives true.
                    return getPosition() >= getCount();
                }
            };
        }
    }

    /** Starts the app, loads pub1's feed and opens the store; records the install events from then on. */
    private void openStore() {
        core = AppStudio.getInstance();
        core.initializeApplication();
        // The config is refreshed before the store activity is built, and pending work is idled
        // afterwards, so the grid is filled when cell() searches it.
        AppTestSupport.refreshConfig();
        store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        AppTestSupport.idle();
        // The listener is registered after the store opens, so events from start-up are not
        // recorded.
        AppStudio.getEventCentre().registerEventListener(new EventListener() {
            @Override
            public void handleEvent(Event e) {
                String name = e.getName() + " " + e.getStringProperty("ISSUE_ID");
                // Consecutive repeats are collapsed, so a run of DOWNLOAD_PROGRESS events for one
                // issue shows up once, and the expected event lists can be exact.
                if (events.isEmpty() || !events.get(events.size() - 1).equals(name)) {
                    events.add(name);
                }
            }
        }, "ISSUE_INSTALL_START", "DOWNLOAD_PROGRESS", "DOWNLOAD_COMPLETE", "DOWNLOAD_ENDED", "UZIP_PROGRESS",
                "UZIP_COMPLETE", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED", "ISSUE_PURCHASE_REQUEST", "ISSUE_PURCHASED");
    }

    private FeaturedItemView cell(String identifier) {
        String title = issue(identifier).getTitle();
        ArrayList<View> found = new ArrayList<>();
        // Finds the cell by the issue's title text; found.get(0) throws when the title is not
        // shown, and the first match wins when the title appears more than once.
        store.findViewById(R.id.issue_grid).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        View v = found.get(0);
        // Climbs from the matched text view to the enclosing FeaturedItemView, which the code
        // assumes exists.
        while (!(v instanceof FeaturedItemView)) {
            v = (View) v.getParent();
        }
        return (FeaturedItemView) v;
    }

    private String action(String identifier) {
        return text(cell(identifier), R.id.featured_action);
    }

    private void tap(String identifier, int viewId) {
        cell(identifier).findViewById(viewId).performClick();
        // Idles after the click so work the click posted has run before the test asserts.
        AppTestSupport.idle();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private Issue issue(String identifier) {
        return Issue.issueForIdentifier(core.getReadableDatabase(), identifier, true);
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(core.getReadableDatabase(), table);
    }

    private DownloadManager downloads() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** The URIs of the downloads still queued. */
    private List<String> queued() {
        List<String> uris = new ArrayList<>();
        try (Cursor c = downloads().query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                // Every row whose status is not successful counts as queued, so pending, running,
                // paused and failed downloads are all listed.
                if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) {
                    uris.add(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                }
            }
        }
        return uris;
    }

    /** The feed parsed again as the app parses a downloaded one, with one text replaced. */
    private void reparseFeed(String from, String to) throws Exception {
        // Reads the stub feed from the working directory and hands it, with the replacement
        // applied, to ConfigParserTask together with the stored ApplicationConfig record, the same
        // inputs a downloaded feed gets.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/pub1/config.json")), "UTF-8");
        SQLiteDatabase db = core.getWritableDatabase();
        new ConfigParserTask(core.getApplicationConfigManager(), ApplicationConfig.getRecord(context, db),
                json.replace(from, to)).execute();
        AppTestSupport.idle();
    }

    @Test
    public void downloadInstallsTheIssueAndTheCellOffersRead() throws Exception {
        openStore();
        assertEquals("Download", action(MAY));
        tap(MAY, R.id.featured_action);

        FeaturedItemView cell = cell(MAY);
        assertEquals("Cancel", action(MAY));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.featured_progress_bar).getVisibility());
        // The test expects issue state 1 while the bundle is queued.
        assertEquals(1, issue(MAY).getIssueState());
        assertEquals(Arrays.asList(issue(MAY).url), queued());
        // The tap started AppStudioService; building it with that same intent and running
        // startCommand puts it in the foreground, so its notification can be checked.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppStudioService.class.getName(), service.getComponent().getClassName());
        ServiceController<AppStudioService> running = Robolectric.buildService(AppStudioService.class, service).create().startCommand(0, 1);
        Notification notification = shadowOf(running.get()).getLastForegroundNotification();
        assertEquals("download_channel", notification.getChannelId());
        // Android 12 refuses a pending intent that is neither mutable nor immutable
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        // the host's download is half way
        long id;
        try (Cursor c = downloads().query(new DownloadManager.Query())) {
            // Only one download is queued at this point, so the first row is MAY's bundle.
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        shadowOf(shadowOf(downloads()).getRequest(id)).setBytesSoFar(5000);
        shadowOf(shadowOf(downloads()).getRequest(id)).setTotalSize(10000);
        // Reporting 5000 of 10000 bytes and letting the main looper run 600 ms gives the cell's
        // progress text 5000 / 10000 = 50%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Downloading 50%", text(cell, R.id.featured_progress_text));

        // completeDownloads returns the number of downloads it finished: exactly one here.
        assertEquals(1, AppTestSupport.completeDownloads());
        // The full event order for a good install: start, progress, download complete, unzip
        // progress and complete, then install complete.
        assertEquals(Arrays.asList("ISSUE_INSTALL_START " + MAY, "DOWNLOAD_PROGRESS " + MAY, "DOWNLOAD_COMPLETE " + MAY,
                "UZIP_PROGRESS " + MAY, "UZIP_COMPLETE " + MAY, "ISSUE_INSTALL_COMPLETE " + MAY), events);
        Issue may = issue(MAY);
        assertEquals(2, may.getIssueState());
        assertNotNull(may.downloadedDate);
        // issue.json of the sample: 2 sections, 3 contents with 3 tags, 6 pages each naming one content
        assertEquals(Arrays.asList(2L, 3L, 3L, 3L, 6L, 6L), Arrays.asList(count("Section"), count("Content"), count("Tag"),
                count("ContentTags"), count("Page"), count("PageContent")));
        File folder = new File(may.baseIssuePath(context));
        assertTrue(new File(folder, "issue.json").isFile());
        assertTrue(new File(folder, "p1/portrait.html").isFile());
        // The downloads/issues folder is expected to be empty once the bundle has been unpacked.
        assertEquals(0, new File(core.getAppStudioFilesDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "issues").list().length);
        assertEquals("Read", action(MAY));
        assertEquals(View.GONE, cell.findViewById(R.id.featured_progress_bar).getVisibility());
        // The service is expected to stop itself after the install ends.
        assertEquals(AppStudioService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadOrABrokenBundleEndsTheInstallAndTheCellOffersTheDownloadAgain() throws Exception {
        openStore();
        Issue may = issue(MAY);
        String bundle = may.url;
        // Two bad URLs in turn: a missing file whose download fails, and the portrait thumbnail,
        // which downloads but is not a bundle; each is saved into the issue row before the tap.
        for (String url : new String[] {bundle.replace(MAY + ".zip", "missing.zip"), may.getPortraitThumbnailImageUrl()}) {
            may.url = url;
            may.save(core.getWritableDatabase());
            events.clear();
            tap(MAY, R.id.featured_action);
            AppTestSupport.completeDownloads();
            // The URL is the assertion message, so a failure shows which of the two cases broke.
            assertEquals(url, "ISSUE_INSTALL_ENDED " + MAY, events.get(events.size() - 1));
            assertFalse(events.contains("ISSUE_INSTALL_COMPLETE " + MAY));
            assertEquals(0, issue(MAY).getIssueState());
            assertEquals("Download", action(MAY));
            // A failed install must leave no issue folder and no Page rows behind.
            assertFalse(new File(may.baseIssuePath(context)).exists());
            assertEquals(0, count("Page"));
        }
        assertTrue(events.contains("DOWNLOAD_COMPLETE " + MAY)); // the broken bundle was downloaded
    }

    @Test
    @Config(shadows = DownloadCursorShadow.class)
    public void cancelRemovesTheQueuedDownloadAndRemovingTheTaskCancelsEveryQueuedDownload() throws Exception {
        openStore();
        tap(MAY, R.id.featured_action);
        assertEquals(1, queued().size());
        // The second tap hits the cell's Cancel action, which removes the queued download.
        tap(MAY, R.id.featured_action);
        assertEquals(Arrays.asList(), queued());
        assertEquals(Arrays.asList("DOWNLOAD_ENDED " + MAY, "ISSUE_INSTALL_ENDED " + MAY), events.subList(events.size() - 2, events.size()));
        assertEquals(0, issue(MAY).getIssueState());
        assertEquals("Download", action(MAY));

        tap(MAY, R.id.featured_action);
        assertEquals(1, queued().size());
        // Built without an intent; onTaskRemoved walks the download cursor with isAfterLast, which
        // is why this test installs DownloadCursorShadow.
        ServiceController<AppStudioService> service = Robolectric.buildService(AppStudioService.class).create().startCommand(0, 1);
        service.get().onTaskRemoved(new Intent());
        assertEquals(Arrays.asList(), queued());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheIssuesRowsAndFilesAndAConfigRefreshFinishesADeleteLeftUnfinished() throws Exception {
        openStore();
        tap(MAY, R.id.featured_action);
        AppTestSupport.completeDownloads();
        File folder = new File(issue(MAY).baseIssuePath(context));
        assertTrue(folder.isDirectory());

        // On an installed cell the download_action view opens a confirmation dialog, and the
        // delete runs only after its positive button is clicked.
        tap(MAY, R.id.download_action);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 0L), Arrays.asList(count("Section"), count("Content"),
                count("ContentTags"), count("Page"), count("PageContent")));
        assertFalse(folder.exists());
        Issue may = issue(MAY);
        assertEquals(0, may.getIssueState());
        assertNull(may.downloadedDate);
        // A completed delete leaves no DeleteIssueJob row.
        assertEquals(0, count("DeleteIssueJob"));
        assertEquals("ISSUE_INSTALL_ENDED " + MAY, events.get(events.size() - 1));
        assertEquals("Download", action(MAY));

        // a delete stopped after its rows went: its job (state 1) and the files are left
        new File(folder, "p1").mkdirs();
        Files.write(new File(folder, "p1/portrait.html").toPath(), new byte[] {1});
        // The job points at the rebuilt folder with issueDeleteState 1, the state the comment
        // above describes for a delete whose rows were removed.
        DeleteIssueJob job = new DeleteIssueJob();
        job.issueIdentifier = MAY;
        job.issuePath = folder.getPath();
        job.issueDeleteState = 1;
        job.save(core.getWritableDatabase());
        // The flag is static, so it is reset in finally to keep it from leaking into other tests.
        Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON = true;
        try {
            // replace("", "") leaves the text unchanged, so the same feed is parsed again and only
            // the leftover job is acted on.
            reparseFeed("", "");
        } finally {
            Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON = false;
        }
        assertFalse(folder.exists());
        assertEquals(0, count("DeleteIssueJob"));
        // The issue row survives, since the issue is still in the feed.
        assertNotNull(issue(MAY));
    }

    @Test
    public void updateInstallsAModifiedIssueAgain() throws Exception {
        openStore();
        tap(MAY, R.id.featured_action);
        AppTestSupport.completeDownloads();
        assertEquals(View.GONE, cell(MAY).findViewById(R.id.issue_update_indicator).getVisibility());

        // Moving lastPublishedDate a week later is what makes the installed issue count as
        // modified.
        reparseFeed("\"lastPublishedDate\": \"2024-05-03T08:00:00Z\"", "\"lastPublishedDate\": \"2024-05-10T08:00:00Z\"");
        assertTrue(issue(MAY).isModified());
        assertEquals(View.VISIBLE, cell(MAY).findViewById(R.id.issue_update_indicator).getVisibility());
        events.clear();
        // Tapping the update indicator reinstalls the issue: the old install is ended first, then
        // a new one starts, as the next assertions check.
        tap(MAY, R.id.issue_update_indicator);
        assertEquals(Arrays.asList(issue(MAY).url), queued());
        assertEquals("Cancel", action(MAY));
        AppTestSupport.completeDownloads();
        assertEquals(Arrays.asList("ISSUE_INSTALL_ENDED " + MAY, "ISSUE_INSTALL_START " + MAY), events.subList(0, 2));
        assertEquals("ISSUE_INSTALL_COMPLETE " + MAY, events.get(events.size() - 1));
        Issue may = issue(MAY);
        assertEquals(2, may.getIssueState());
        assertFalse(may.isModified());
        // Still 6 pages, not 12, so the reinstall replaced the earlier rows instead of adding to
        // them.
        assertEquals(6, count("Page"));
        assertEquals("Read", action(MAY));
        assertEquals(View.GONE, cell(MAY).findViewById(R.id.issue_update_indicator).getVisibility());
    }

    @Test
    public void aConfigUpdateInstallsTheLatestIssueWhenAutoDownloadIsOn() throws Exception {
        // Set before openStore so that start-up already sees auto-download on, and reset in
        // finally because the flag is static.
        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = true;
        try {
            openStore();
            // the latest issue is not free: no download until it is bought
            assertTrue(issue(JUNE).isAutoDownload());
            assertEquals(Arrays.asList(), queued());
            // test-only: recorded as bought, as the billing stand-in would after a paid answer
            Issue june = issue(JUNE);
            june.setPurchaseMethod(PurchaseMethods.PAID);
            june.save(core.getWritableDatabase());
            // Broadcasting a config update makes the app check auto-download again, now with JUNE
            // recorded as paid.
            core.getApplicationConfigManager().broadcastConfigUpdated();
            AppTestSupport.idle();
        } finally {
            Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
        }
        assertEquals(Arrays.asList(issue(JUNE).url), queued());
        AppTestSupport.completeDownloads();
        assertEquals(2, issue(JUNE).getIssueState());
        // Only the latest issue is auto-downloaded; MAY stays uninstalled.
        assertEquals(0, issue(MAY).getIssueState());
    }

    @Test
    public void aPaidIssueOffersItsPriceAndIsDownloadableOnlyOnceTheStoreAnswersPaid() throws Exception {
        openStore();
        assertEquals("Buy", action(JUNE));
        // Tapping Buy only raises a purchase request: nothing is queued and no purchase method is
        // stored.
        tap(JUNE, R.id.featured_action);
        assertEquals(Arrays.asList("ISSUE_PURCHASE_REQUEST " + JUNE), events);
        assertEquals(Arrays.asList(), queued());
        assertEquals("Buy", action(JUNE));
        assertNull(issue(JUNE).getPurchaseMethod());

        // test-only: the store screen's billing stand-in replaced by one that answers paid
        assertNotNull(core.billingManager);
        // The existing billing manager is unbound before being replaced by one whose
        // queryStorePurchase answers true only for JUNE's product id; initialize is called before
        // the next tap uses it.
        core.unBindBillingService();
        core.billingManager = new BillingManager(context) {
            @Override
            protected boolean queryStorePurchase(String sku) {
                return "com.bririlin.cityweekly.issue.cw_2024_06".equals(sku);
            }
        };
        core.billingManager.initialize();
        tap(JUNE, R.id.featured_action);
        assertEquals(Arrays.asList(issue(JUNE).url), queued());
        assertEquals(PurchaseMethods.PAID, issue(JUNE).getPurchaseMethod());
        // The purchase is also written to MarketHistory in the separate market database.
        assertEquals(1, DatabaseUtils.queryNumEntries(core.getReadableMarketDatabase(), "MarketHistory", "productId=?",
                new String[] {"com.bririlin.cityweekly.issue.cw_2024_06"}));

        // cancelled, then the feed is parsed again: the issue stays bought
        tap(JUNE, R.id.featured_action);
        // The space goes after the closing quote, so the feed text changes while every parsed
        // value stays the same.
        reparseFeed("City Weekly June 2024\"", "City Weekly June 2024\" ");
        // After cancelling, a bought issue offers Download rather than Buy, so the purchase
        // survived the reparse.
        assertEquals("Download", action(JUNE));
        tap(JUNE, R.id.featured_action);
        AppTestSupport.completeDownloads();
        assertEquals("Read", action(JUNE));
    }
}
