/*
 * Robolectric tests of how the app fetches its configuration feed from a local HTTP server, stores
 * it and parses it into database rows. Each test resets the app with the server running and
 * records two kinds of signal from the app. The first is CONFIGS_READY and ISSUE_INSTALL_REQUEST
 * events from the event centre, kept in events. The second is the config broadcasts, read through
 * broadcasts(), which clears them so that each check sees only what the last step sent. Refreshes
 * are driven through the splash screen, initializeApplication or AppTestSupport.refreshConfig, and
 * the results are read back from the ApplicationConfig, Issue, Subscription and MarketingTags
 * tables.
 */
package com.bririlin.appstudio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.activities.AppStudioSplashActivity;
import com.bririlin.appstudio.activities.AppStudioStoreActivity;
import com.bririlin.appstudio.activities.StoreActivityTest;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigRefreshTest {
    /**
     * Folder of the first publication on the local server; the relative bundle and cover paths in
     * a feed are expected to be joined onto it.
     */
    private static final String BASE = "http://127.0.0.1:8765/pub1/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is an event name, a colon and the event's ISSUE_ID property, so
     * "CONFIGS_READY:null" means the event carried no issue id.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        // Marks the first launch as done, so the splash screen goes on to the store rather than to
        // the login page that tests without this flag see.
        app.getSharedPreferences("SplashActivity", Context.MODE_PRIVATE).edit().putBoolean("FIRST_LAUNCH_DONE", true).commit();
        // Only these two event names are recorded; any other event the app posts is left out of
        // events.
        AppStudio.getEventCentre().registerEventListener(e -> events.add(e.getName() + ":" + e.getStringProperty("ISSUE_ID")),
                ApplicationConfigManager.CONFIGS_READY, "ISSUE_INSTALL_REQUEST");
    }

    @Test
    public void splashRefreshFillsTheDatabaseAndTheStoreShowsTheIssues() throws Exception {
        // The flag is static and outlives this test, so the finally block turns it off again even
        // if building the activity throws.
        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = true;
        AppStudioSplashActivity splash;
        try {
            splash = Robolectric.buildActivity(AppStudioSplashActivity.class).setup().get();
            AppTestSupport.idle();
        } finally {
            Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
        }
        // A splash refresh that parses a new feed sends UPDATED first and REFRESHED second.
        assertEquals(List.of("UPDATED", "REFRESHED"), broadcasts());
        // no task left once the feed was parsed; the core's receiver asked for the newest issue
        assertEquals(List.of("CONFIGS_READY:null", "ISSUE_INSTALL_REQUEST:cw-2024-06"), events);

        SQLiteDatabase db = db();
        // The splash refresh keeps the default config URL and fills in the publication code and
        // the raw JSON.
        ApplicationConfig config = ApplicationConfig.getRecord(app, db);
        assertEquals(app.getString(R.string.default_config_url), config.url);
        assertEquals("pub1", config.publicationCode);
        assertTrue(config.configJson.contains("\"cw-2024-06\""));
        // Relative paths in the feed come back joined onto BASE, as the url and thumbnail checks
        // show.
        Issue may = Issue.issueForIdentifier(db, "cw-2024-05", true);
        assertEquals("City Weekly May 2024", may.title);
        assertEquals(BASE + "issues/cw-2024-05.zip", may.url);
        assertEquals(10917L, (long) may.bundleSize);
        assertEquals(BASE + "covers/cw-2024-05-thumb-portrait.png", may.portraitThumbnailImageUrl);
        assertTrue(Issue.issueForIdentifier(db, "cw-2024-06", true).isAutoDownload());
        // The subscription row is tied to this config through its _id, so the query also proves
        // the foreign key was set.
        assertEquals(1, count(db, "Subscription WHERE identifier='cw-monthly' AND config=" + config._id));

        // Moves the main looper's clock on by two seconds so the splash has started its next
        // activity before that activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppStudioStoreActivity.class.getName(), next.getComponent().getClassName());
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class, next).setup().get();
        AppTestSupport.idle();
        // The store lists the issues newest first: June before May.
        assertEquals(List.of("City Weekly June 2024", "City Weekly May 2024"), StoreActivityTest.titles(store));
    }

    @Test
    public void appStartPointsAnOutdatedConfigRecordAtTheDefaultUrl() throws Exception {
        SQLiteDatabase db = db();
        ApplicationConfig config = ApplicationConfig.getRecord(app, db);
        // An outdated record: a URL that is not the default one, an empty issue list and a stored
        // date.
        config.url = "http://127.0.0.1:8765/old/config.json";
        config.configJson = "{\"issues\": []}";
        config.lastModified = new Date();
        config.save(db);

        // Start-up points the record back at the default URL and clears lastModified, so the next
        // fetch is not a conditional one.
        AppStudio.getInstance().initializeApplication();
        config.refresh(db);
        assertEquals(ApplicationConfig.getDefaultConfigUrl(app), config.url);
        assertNull(config.lastModified);

        AppTestSupport.refreshConfig();
        assertEquals(List.of("UPDATED", "REFRESHED"), broadcasts());
        // Two Issue rows, from the default feed that is now fetched in full.
        assertEquals(2, count(db, "Issue"));
    }

    @Test
    public void unchangedFeedOnlyReportsARefresh() throws Exception {
        AppStudio.getInstance().initializeApplication();
        // A first refresh parses the feed, so the stored JSON and date taken below are those of a
        // good parse.
        AppTestSupport.refreshConfig();
        SQLiteDatabase db = db();
        ApplicationConfig config = ApplicationConfig.getRecord(app, db);
        String json = config.configJson;
        Date parsed = config.lastModified;
        // Broadcasts are cleared directly, because broadcasts() is not called between the first
        // refresh and the next step.
        shadowOf(app).clearBroadcastIntents();
        events.clear();

        // 304: the stored date goes out as If-Modified-Since, so even a stale stored JSON is kept
        config.configJson = "{\"stale\": true}";
        // Only the JSON changes; lastModified still holds the parsed date, which keeps the next
        // request conditional.
        config.save(db);
        AppTestSupport.refreshConfig();
        assertEquals(List.of("REFRESHED"), broadcasts());
        assertEquals(List.of("CONFIGS_READY:null"), events);
        config.refresh(db);
        assertEquals("{\"stale\": true}", config.configJson);
        // The date is still that of the first parse, so the 304 answer did not rewrite the record.
        assertEquals(parsed, config.lastModified);

        // 200 with the stored JSON: nothing is parsed
        config.configJson = json;
        // Clearing the date makes the server answer 200, but the body equals the stored JSON, so
        // only REFRESHED is sent and lastModified stays null.
        config.lastModified = null;
        config.save(db);
        AppTestSupport.refreshConfig();
        assertEquals(List.of("REFRESHED"), broadcasts());
        config.refresh(db);
        assertNull(config.lastModified);
    }

    @Test
    public void failedRefreshSendsItsMessageThenRefreshed() throws Exception {
        AppStudio.getInstance().initializeApplication();
        SQLiteDatabase db = db();
        ApplicationConfig config = ApplicationConfig.getRecord(app, db);

        // A path the server does not have: the 404 status text becomes the failure message, and
        // CONFIGS_READY is still posted.
        config.url = BASE + "missing.json";
        config.save(db);
        AppTestSupport.refreshConfig();
        assertEquals(List.of("FAILED Not Found", "REFRESHED"), broadcasts());
        assertEquals(List.of("CONFIGS_READY:null"), events);

        // A loopback port with no listener, so the failure message comes from the refused
        // connection.
        config.url = "http://127.0.0.1:1/config.json";
        config.save(db);
        AppTestSupport.refreshConfig();
        assertEquals(List.of("FAILED Connection refused", "REFRESHED"), broadcasts());

        // a served JSON that is no config feed: the parse is rolled back
        config.url = "http://127.0.0.1:8765/publications.json";
        // This file is valid JSON but has no "issues" key, and the message in the failed broadcast
        // is the parser's error for that missing key.
        config.save(db);
        AppTestSupport.refreshConfig();
        assertEquals(List.of("FAILED No value for issues", "REFRESHED"), broadcasts());
        config.refresh(db);
        assertNull(config.publicationCode);
        assertNull(config.configJson);
        // Three refreshes in this test, each posting one CONFIGS_READY, failed or not.
        assertEquals(3, events.size());
    }

    @Test
    public void parserChoosesTheClosestVariantJoinsRelativeUrlsAndUpsertsRows() throws Exception {
        AppStudio.getInstance().initializeApplication();
        SQLiteDatabase db = db();
        ApplicationConfig config = ApplicationConfig.getRecord(app, db);
        // %s takes an optional second issue. The duplicated "featured" tag checks that tags are
        // stored only once. Issue a has two variants: a tablet one with a relative bundle and a
        // phone one with an absolute bundle and a relative thumbnail.
        String feed = "{\"marketingTags\": [\"featured\", \"local\", \"featured\"], \"issues\": ["
                + "{\"id\": \"a\", \"isFree\": true, \"bundle\": \"issues/a.zip\", \"bundleSize\": 1, \"variants\": ["
                + "  {\"width\": \"768\", \"height\": \"1024\", \"bundle\": \"tablet.zip\", \"bundleSize\": 2},"
                + "  {\"width\": \"320\", \"height\": \"480\", \"bundle\": \"http://cdn.example/phone.zip\", \"bundleSize\": 3,"
                + "   \"thumbnails\": {\"portrait\": \"covers/a.png\"}}]}%s]}";
        String withB = String.format(feed, ", {\"id\": \"b\", \"isFree\": false, \"bundle\": \"b.zip\", \"bundleSize\": 4}");

        // A 320x470 dp screen is nearest the 320x480 variant, not the 768x1024 one, so the phone
        // variant's bundle, size and thumbnail are used.
        parse(config, withB, "w320dp-h470dp");
        Issue a = Issue.issueForIdentifier(db, "a", true), b = Issue.issueForIdentifier(db, "b", true);
        assertEquals("http://cdn.example/phone.zip", a.url);
        assertEquals(3L, (long) a.bundleSize);
        assertEquals(BASE + "covers/a.png", a.portraitThumbnailImageUrl);
        // Having variants makes the issue multivariant, even though the top-level bundle is
        // ignored here.
        assertTrue(a.isMultivariant());
        assertTrue(a.isFree());
        // isFree true gives the FREE purchase method; issue b, with isFree false, gets no purchase
        // method at all.
        assertEquals(PurchaseMethods.FREE, a.purchaseMethod);
        assertEquals(BASE + "b.zip", b.url);
        assertFalse(b.isFree());
        assertNull(b.purchaseMethod);
        // Three tags in the feed with one repeated give two rows.
        assertEquals(2, count(db, "MarketingTags"));

        // a tablet gets the tablet variant; the same rows are updated, and an issue left out is marked deleted
        parse(config, String.format(feed, ""), "w800dp-h1280dp");
        // The same Issue objects are reloaded by their ids, which shows that the second parse
        // updated the existing rows rather than adding new ones.
        a.refresh(db);
        b.refresh(db);
        // On an 800x1280 dp screen the 768x1024 variant is closest, and its relative "tablet.zip"
        // is joined onto BASE.
        assertEquals(BASE + "tablet.zip", a.url);
        assertEquals(2L, (long) a.bundleSize);
        // Issue b is missing from the second feed and is flagged deleted, not removed, so the
        // Issue count stays at 2.
        assertTrue(b.isDeleted());
        assertEquals(2, count(db, "Issue"));
        assertEquals(2, count(db, "MarketingTags"));
    }

    private void parse(ApplicationConfig config, String json, String qualifiers) throws Exception {
        // Changes the screen size and density that Robolectric reports before the parser runs.
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (String name : new String[] {"sDeviceWidth", "sDeviceHeight"}) {
            // The parser keeps the device width and height in static fields; setting them to null
            // means each call starts without a size left over from an earlier parse.
            Field f = AbstractApplicationJsonParser.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Runs the parser directly on the given JSON and the writable database, skipping the HTTP
        // fetch and the broadcasts that go with it.
        new ConfigParserTask.ConfigJsonParser(config, json).parseApplicationConfigurationJson(db());
    }

    private static SQLiteDatabase db() {
        // The app's single writable database, which holds the config, issue, subscription and tag
        // tables read by these tests.
        return AppStudio.getInstance().getWritableDatabase();
    }

    private static long count(SQLiteDatabase db, String from) {
        // The argument is pasted into the SQL after FROM, so callers may pass a table name alone
        // or a table with a WHERE clause.
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + from, null);
    }

    /** The config broadcasts sent since the last call, in order, the failure with its message. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // Only the three config actions are mapped; any other broadcast is skipped but is
            // still cleared below.
            if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
                names.add("UPDATED");
            } else if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_REFRESHED.equals(action)) {
                names.add("REFRESHED");
            } else if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATE_FAILED.equals(action)) {
                names.add("FAILED " + intent.getStringExtra(
                        ApplicationConfigManager.EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED));
            }
        }
        // Clearing here makes each call report only what was sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }
}
