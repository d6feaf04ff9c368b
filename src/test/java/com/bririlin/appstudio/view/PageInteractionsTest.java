/*
 * Robolectric tests of what pages of the installed issue cw-2024-05 ask of the reader, from page
 * loading and page turns to links, media, widgets, screenshots and swiping. openReader builds the
 * configured PageViewActivity and replays each page's pixel-ratio report and page-finished call.
 * After that, send() passes a notification to the current page's JavascriptHandler and idles the
 * main looper, and next() takes the next activity the reader started. RecordingWebView replaces
 * the WebView shadow, so the tests can check the exact order of javascript: URLs each page was
 * told to load. Files added to a page's folder, p2Dir, are written before the notification or load
 * that needs them.
 */
package com.bririlin.appstudio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Browser;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.activities.ImageViewActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SlideShowActivity;
import com.bririlin.appstudio.activities.TocViewActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Utility;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * What a page asks of the reader. Robolectric's WebView runs no JavaScript: the tests send what a page would
 * (pixel ratio console line, page finished, PR.notifyApp notifications, the injected scripts' handler calls).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageInteractionsTest.RecordingWebView.class)
public class PageInteractionsTest {
    /** Keeps every URL a web view is asked to load (Robolectric keeps only the last one). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Kept in call order; tests clear the list before a step when only that step's calls
         * should be compared.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Records the URL first, then runs the usual shadow code, so the last-loaded URL and
            // other shadow state still work as normal.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Identifiers of pages 2 and 3 in portrait; the pager tags each page view with its identifier.
     */
    private static final String P2 = "cw-2024-05-p2-portrait";
    private static final String P3 = "cw-2024-05-p3-portrait";
    private Issue issue;
    private File p2Dir;
    private ActivityController<PageViewActivity> controller;
    private PageViewActivity reader;
    private AppStudioViewPager pager;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        issue = AppTestSupport.installIssue("cw-2024-05");
        // Folder of page 2 inside the installed issue; relative paths sent from page 2 are
        // expected to resolve under it.
        p2Dir = new File(issue.baseIssuePath(RuntimeEnvironment.getApplication()), "p2");
    }

    /** Opens the reader on the issue, then each page web view reports its pixel ratio and finishes loading. */
    @SuppressWarnings("unchecked")
    private void openReader() {
        // The reader class is whichever one the app is set up with; the issue is passed under a
        // literal extra key.
        Class<PageViewActivity> type = AppStudio.getInstance().getPageViewActivityClass();
        controller = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("page_view_activity_extra_issue", "cw-2024-05")).setup();
        reader = controller.get();
        pager = reader.findViewById(R.id.flipper);
        // Each page first reports a pixel ratio of 2 through a console line, then gets its
        // page-finished call with the base URL of its last load, with the looper idled after each
        // round.
        idle(500);
        for (String id : new String[] {P2, P3}) {
            shadow(web(id)).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage("devicePixelRatio://2", "", 1, ConsoleMessage.MessageLevel.LOG));
        }
        idle(500);
        for (String id : new String[] {P2, P3}) {
            shadow(web(id)).getWebViewClient().onPageFinished(web(id), shadow(web(id)).getLastLoadDataWithBaseURL().baseUrl);
        }
        idle(500);
    }

    /**
     * Moves the main looper's clock on, running any posted or delayed work that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AppStudioWebView web(String pageId) {
        return ((AppStudioWebViewPage) pager.findViewWithTag(pageId)).getWebView();
    }

    private static RecordingWebView shadow(WebView webView) {
        return (RecordingWebView) Shadow.extract(webView);
    }

    private static AppStudioWebView.JavascriptHandler handler(AppStudioWebView webView) {
        // The interface is fetched by the name the injected script calls,
        // window.javascriptHandler.
        return (AppStudioWebView.JavascriptHandler) shadow(webView).getJavascriptInterface("javascriptHandler");
    }

    /** A notification of the current page through PR.notifyApp. */
    private void send(String notification) {
        // The page is looked up at call time, so after a page turn notifications go to the new
        // current page.
        handler(pager.mPagerAdapter.currentWebView()).handleNotification(notification);
        idle(1000);
    }

    private Intent next() {
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void pageLoadsWithTheInjectedScriptsFollowsTheCurrentPageAndKeepsItsState() throws Exception {
        // p3 becomes a paged page: two screens high
        Point screen = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService("window")).getDefaultDisplay().getRealSize(screen);
        // The screen height in dp is the real pixel height divided by density, rounded; for
        // example, 1600 px at density 2 gives 800 dp, so page 3 is set 1600 dp high, two screens.
        int screenDp = Math.round(screen.y / RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
        AppStudio.getInstance().getWritableDatabase().execSQL("UPDATE Page SET paged=1, height=? WHERE identifier=?",
                new Object[] {2 * screenDp, P3});
        openReader();

        File js = new File(AppStudio.getInstance().getAppStudioFilesDirectory(null), "js");
        ShadowWebView.LoadDataWithBaseURL p2Load = shadow(web(P2)).getLastLoadDataWithBaseURL();
        // The base URL is the page's own folder, so the page's relative resources load from the
        // issue on disk.
        assertEquals(p2Dir.toURI().toURL().toExternalForm(), p2Load.baseUrl);
        // The script that maps PR.notifyApp to the handler is put just before the closing body
        // tag, after the other injected scripts.
        String shim = "<script type='text/javascript'>    PR.notifyApp = function(str) {"
                + "        window.javascriptHandler.handleNotification(str);    }</script></body>";
        // Page 2, which is not paged, gets poll_can_scroll.js and then play_video.js before the
        // shim.
        assertTrue(p2Load.data.contains("<script type='text/javascript' src='" + js + "/poll_can_scroll.js'></script>"
                + "<script type='text/javascript' src='" + js + "/play_video.js'></script>" + shim));
        // Paged page 3 gets page_stack_helper.js between play_video.js and the shim.
        assertTrue(shadow(web(P3)).getLastLoadDataWithBaseURL().data.contains(
                "src='" + js + "/play_video.js'></script><script type='text/javascript' src='" + js
                        + "/page_stack_helper.js'></script>" + shim));
        assertTrue(web(P2).getSettings().getJavaScriptEnabled() && web(P2).getSettings().getAllowFileAccess());

        // onScreen / offScreen follow the current page
        assertTrue(shadow(web(P2)).urls.containsAll(Arrays.asList("javascript:onScreen()", "javascript:beginPollingScrollState()")));
        // Only the current page is told it is on screen and starts polling its scroll state.
        assertFalse(shadow(web(P3)).urls.contains("javascript:onScreen()"));
        shadow(web(P2)).urls.clear();
        send("changePage://next");
        assertEquals(P3, pager.getCurrentPage().getIdentifier());
        // The page left behind gets exactly two calls, with polling stopped before offScreen.
        assertEquals(Arrays.asList("javascript:stopPollingScrollState()", "javascript:offScreen()"), shadow(web(P2)).urls);
        assertTrue(shadow(web(P3)).urls.contains("javascript:onScreen()"));

        // the page's state is saved, then handed back when the page is on screen again
        send("savestate://" + URLEncoder.encode("{\"step\":2}", "UTF-8"));
        // The state arrives URL-encoded and is stored decoded in the Page row.
        assertEquals("{\"step\":2}", Page.pageForIdentifier(AppStudio.getInstance().getReadableDatabase(), P3).stateData);
        send("changePage://previous");
        shadow(web(P3)).urls.clear();
        send("changePage://next");
        List<String> urls = shadow(web(P3)).urls;
        // On coming back on screen, the last call asks the page to load its state, which the page
        // then pulls through getPageState.
        assertEquals("javascript:loadPageState(window.javascriptHandler.getPageState())", urls.get(urls.size() - 1));
        assertEquals("{\"step\":2}", handler(web(P3)).getPageState());
        send("resetstate://");
        assertNull(Page.pageForIdentifier(AppStudio.getInstance().getReadableDatabase(), P3).stateData);
        // After a reset the row holds null and the handler returns an empty string, not null.
        assertEquals("", handler(web(P3)).getPageState());

        // the same view then loading a page that is not paged
        SQLiteDatabase db = AppStudio.getInstance().getReadableDatabase();
        // The paged flag follows the page being loaded, so the view that held page 3 drops the
        // stack helper when it loads page 2.
        web(P3).loadPage(Page.pageForIdentifier(db, P2), issue, db);
        assertFalse(web(P3).isPaged());
        assertFalse(shadow(web(P3)).getLastLoadDataWithBaseURL().data.contains("page_stack_helper.js"));
    }

    @Test
    public void linksMoveTheReaderOrOpenTheirAppAndAreReported() throws Exception {
        openReader();
        send("navigateTo://{\"articleId\":\"c3\",\"linkAnchor\":\"stalls\"}");
        assertEquals(P3, pager.getCurrentPage().getIdentifier());
        // The article id selects page 3, and the anchor becomes an animateToElement call on that
        // page.
        assertTrue(shadow(web(P3)).urls.contains("javascript:PR.Bridge.animateToElement('stalls')"));
        // by page index: the page left goes off screen
        shadow(web(P3)).urls.clear();
        // An index picks a page by its position in the pager; index 0 is page 2.
        send("navigateTo://{\"index\":0}");
        assertEquals(P2, pager.getCurrentPage().getIdentifier());
        assertEquals(Arrays.asList("javascript:stopPollingScrollState()", "javascript:offScreen()"), shadow(web(P3)).urls);
        send("navigateTo://{\"articleId\":\"c3\",\"issueId\":\"cw-2024-06\"}");
        // Links into an issue that is not installed show a toast and leave the reader where it is.
        assertEquals(reader.getString(R.string.issue_not_installed), ShadowToast.getTextOfLatestToast());

        // A plain web link sent by a page opens as an ACTION_VIEW intent with the link as its
        // data.
        send("http://example.com/news");
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://example.com/news"), web.getData());
        // Returning true means the web view does not load the link itself; instead a browsable
        // intent starts, carrying the app's package name.
        assertTrue(shadow(web(P2)).getWebViewClient().shouldOverrideUrlLoading(web(P2), "https://example.com/a"));
        Intent browser = next();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(reader.getPackageName(), browser.getStringExtra(Browser.EXTRA_APPLICATION_ID));

        // Mail links become ACTION_SEND with the address in an array and the subject taken from
        // the query.
        send("mailto:editor@example.com?subject=Hello");
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editor@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        send("tel:+441234567");
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+441234567"), dial.getData());

        // Coordinates become an in-app web page: a maps search URL built from lat and lon joined
        // by a space.
        send("geolocation://?lat=51.5&lon=-0.12");
        Intent map = next();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("http://maps.google.co.uk/maps?q=51.5 -0.12", map.getStringExtra(WebViewActivity.EXTRA_KEY_URL));
        File more = new File(p2Dir, "more.html");
        // The file must exist before the notification, because local resources are resolved inside
        // the page's folder.
        Files.writeString(more.toPath(), "<html><body>More</body></html>");
        send("localResource://more.html");
        Intent local = next();
        assertEquals(WebViewActivity.class.getName(), local.getComponent().getClassName());
        assertEquals(more.toURI().toURL().toExternalForm(), local.getStringExtra(WebViewActivity.EXTRA_KEY_URL));
        // A PDF opens in another app through a content URI whose path ends under the page's
        // folder, with a read grant on the intent.
        send("localResource://guide.pdf");
        Intent viewer = next();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().toString().endsWith(".provider/external_files/issues/cw-2024-05/p2/guide.pdf"));
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // reporting reaches the analytics stand-in
        send("reporting://" + URLEncoder.encode("{\"name\":\"Gallery\",\"type\":\"Slideshow\",\"slide\":2}", "UTF-8"));
        // Analytics events are checked through their log lines under this tag, each written as
        // "event", a name and a bracketed list of arguments.
        List<String> events = ShadowLog.getLogsForTag("AppStudioGATrackerV3").stream().map(item -> item.msg)
                .collect(Collectors.toList());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("event ExternalWebLink [cw-2024-05, "
                + "http://example.com/news, 0]", "event ReportingWidget [cw-2024-05, Slideshow, Gallery, 0]")));
        // a video report from the table of contents, where no reader holds the pager
        TocViewActivity toc = Robolectric.buildActivity(TocViewActivity.class, new Intent()
                .putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, "cw-2024-05")).setup().get();
        // The contents screen has its own pager and its first page is page 1; it reports a pixel
        // ratio before sending the video report.
        AppStudioWebView tocPage = ((AppStudioViewPager) toc.findViewById(R.id.toc_pager)).mPagerAdapter.currentWebView();
        shadow(tocPage).getWebChromeClient().onConsoleMessage(new ConsoleMessage("devicePixelRatio://2", "", 1, ConsoleMessage.MessageLevel.LOG));
        idle(500);
        handler(tocPage).handleNotification("reporting://" + URLEncoder.encode(
                "{\"name\":\"Clip\",\"widget\":\"html5video\",\"path\":\"clip.mp4\"}", "UTF-8"));
        idle(1000);
        // Only the start of the line is compared: the video's path is resolved under page 1's
        // folder and followed by that page's id and a 0, and the rest is left unchecked.
        String played = "event PlayVideo [cw-2024-05, file://" + new File(p2Dir.getParentFile(), "p1") + "/clip.mp4, cw-2024-05-p1-portrait, 0, ";
        List<String> tocEvents = ShadowLog.getLogsForTag("AppStudioGATrackerV3").stream().map(item -> item.msg).collect(Collectors.toList());
        assertTrue(tocEvents.toString(), tocEvents.stream().anyMatch(event -> event.startsWith(played)));

        // another issue, once bought (test-only: recorded as the billing stand-in would) and installed
        SQLiteDatabase db = AppStudio.getInstance().getWritableDatabase();
        // Marking the June issue paid and installing it lets the same article link cross into that
        // issue.
        Issue june = Issue.issueForIdentifier(db, "cw-2024-06", true);
        june.setPurchaseMethod(PurchaseMethods.PAID);
        june.save(db);
        AppTestSupport.installIssue("cw-2024-06");
        send("navigateTo://{\"articleId\":\"c3\",\"issueId\":\"cw-2024-06\"}");
        assertEquals("cw-2024-06", reader.getCurrentIssueId());
        // The reader switches to the June issue and shows its page for article c3.
        assertEquals("cw-2024-06-p3-portrait", pager.getCurrentPage().getIdentifier());
    }

    @Test
    public void aTableOfContentsWithoutTocPagesShowsNoPageAndTurns() {
        // Article c1 is the table-of-contents content; retyping it as an article leaves the issue
        // with no contents page.
        AppStudio.getInstance().getWritableDatabase().execSQL("UPDATE Content SET contentType=? WHERE identifier=?",
                new Object[] {"ARTICLE", "c1"});
        ActivityController<TocViewActivity> toc = Robolectric.buildActivity(TocViewActivity.class, new Intent()
                .putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, "cw-2024-05")).setup();
        AppStudioViewPager tocPager = toc.get().findViewById(R.id.toc_pager);
        assertEquals(0, tocPager.getAdapter().getCount());
        // With no pages the pager has no current page, and a turn to landscape rebuilds the screen
        // still without pages and without failing.
        assertNull(tocPager.getCurrentPage());
        Configuration turned = new Configuration(toc.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        toc.configurationChange(turned);
        assertEquals(0, tocPager.getAdapter().getCount());
    }

    @Test
    public void anImageAndAGalleryOpenTheirScreens() {
        openReader();
        send("openImage://thumb.png");
        Intent image = next();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        // The image path is joined onto the current page's folder.
        assertEquals(new File(p2Dir, "thumb.png").getPath(), image.getStringExtra(ImageViewActivity.EXTRA_KEY_IMAGE_PATH));
        ImageViewActivity imageScreen = Robolectric.buildActivity(ImageViewActivity.class, image).setup().get();
        ViewGroup content = imageScreen.findViewById(android.R.id.content);
        // The image screen's content view is the image itself, and it has loaded a drawable.
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());

        // Gallery image names are given as a JSON list and become slides in the same order.
        send("gallery://{\"images\":[\"thumb.png\",\"preview.png\"]}");
        Intent gallery = next();
        assertEquals(SlideShowActivity.class.getName(), gallery.getComponent().getClassName());
        SlideShowActivity slides = Robolectric.buildActivity(SlideShowActivity.class, gallery).setup().get();
        ViewPager slidePager = (ViewPager) ((ViewGroup) slides.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, slidePager.getAdapter().getCount());
        slidePager.setCurrentItem(1);
        // Moving to the second slide loads its image, as the drawable on the second child shows.
        idle(500);
        assertEquals(1, slidePager.getCurrentItem());
        assertNotNull(((ImageView) slidePager.getChildAt(1)).getDrawable());
    }

    @Test
    public void inlineAudioPlaysAndPausesWithTheBarAndStopsWhenTheReaderPauses() throws Exception {
        openReader();
        // The player shadow can only prepare the file with media info registered under its full
        // path; here that is a 60-second track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p2Dir + File.separator + "tune.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioControllerBar bar = reader.findViewById(R.id.audio_controller);
        // The audio bar stays hidden until something plays.
        assertEquals(View.GONE, bar.getVisibility());

        send("inlineAudio://" + URLEncoder.encode("{\"src\":\"tune.mp3\",\"loop\":true}", "UTF-8"));
        assertTrue(AudioControllerPlayer.isPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // "toggle" pauses the playing track, and "play" then resumes it.
        send("inlineAudio://" + URLEncoder.encode("{\"src\":\"tune.mp3\",\"action\":\"toggle\"}", "UTF-8"));
        assertFalse(AudioControllerPlayer.isPlaying());
        send("inlineAudio://" + URLEncoder.encode("{\"src\":\"tune.mp3\",\"action\":\"play\"}", "UTF-8"));
        assertTrue(AudioControllerPlayer.isPlaying());
        bar.getChildAt(0).performClick();
        assertFalse(AudioControllerPlayer.isPlaying());
        send("audio://tune.mp3");
        assertTrue(AudioControllerPlayer.isPlaying());

        // Pausing the reader stops the audio.
        controller.pause();
        assertFalse(AudioControllerPlayer.isPlaying());
    }

    @Test
    public void widgetsAndVideosArePlacedOverThePage() throws Exception {
        Path html = new File(p2Dir, "portrait.html").toPath();
        // The widget list is written into page 2's HTML between the marker comments before the
        // reader opens, so it is there when the page loads.
        Files.writeString(html, Files.readString(html).replace("</body>", "<!-- MAGIQ_WIDGETS_START ["
                + "{\"type\":\"video\",\"src\":\"clip.mp4\",\"poster\":\"thumb.png\",\"x\":10,\"y\":20,\"width\":300,\"height\":200},"
                + "{\"type\":\"image-widget\",\"src\":\"preview.png\",\"x\":0,\"y\":300,\"width\":100,\"height\":80},"
                + "{\"type\":\"image360\",\"images\":[\"thumb.png\",\"preview.png\"],\"x\":0,\"y\":400,\"width\":90,\"height\":90}"
                + "] MAGIQ_WIDGETS_END --></body>"));
        openReader();
        AppStudioWebView page = web(P2);
        // Widget rectangles are given in dp and placed in pixels: at density 2, the video's x of
        // 10 becomes 20.
        float d = reader.getResources().getDisplayMetrics().density;
        assertPlaced(page.getChildAt(0), WidgetInlineVideoView.class, 10 * d, 20 * d, 300 * d, 200 * d);
        // The video's poster is a separate image view with the video's rectangle, placed right
        // after the video.
        assertPlaced(page.getChildAt(1), WidgetImageView.class, 10 * d, 20 * d, 300 * d, 200 * d); // its poster
        assertPlaced(page.getChildAt(2), WidgetImageView.class, 0, 300 * d, 100 * d, 80 * d);
        assertPlaced(page.getChildAt(3), Widget360ImageView.class, 0, 400 * d, 90 * d, 90 * d);

        // an HTML5 video (play_video.js) is replaced in its container, shown when played (pixel ratio 2)
        handler(page).videoDefinition("clip%20one.mp4", "v1", "10", "20");
        // The definition adds a hidden container as the page's fifth child; the video name arrives
        // URL-encoded.
        idle(100);
        HTML5ReplacementVideoViewContainer container = (HTML5ReplacementVideoViewContainer) page.getChildAt(4);
        assertTrue(container.getChildAt(0) instanceof HTML5ReplacementVideoView);
        assertEquals(View.GONE, container.getVisibility());
        handler(page).playVideo("v1", "10", "20", "300", "200");
        idle(100);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Here the numbers are scaled by the reported pixel ratio of 2, not by display density:
        // 10, 20, 300, 200 become 20, 40, 600, 400.
        assertPlaced(container, HTML5ReplacementVideoViewContainer.class, 20, 40, 600, 400);
        // the page's bridge calls come on their own thread: the views change on the UI thread only
        HTML5ReplacementVideoView v1 = (HTML5ReplacementVideoView) container.getChildAt(0);
        handler(page).videoDefinition("clip.mp4", "v2", "0", "0");
        handler(page).playVideo("v1", "10", "20", "300", "200");
        idle(100);
        assertTrue(v1.isPlaying());
        Thread bridge = new Thread(() -> handler(page).playVideo("v2", "0", "0", "100", "50"));
        bridge.start();
        bridge.join();
        // A play request made from another thread does not touch the views until the main looper
        // runs.
        assertTrue("v1 paused off the UI thread", v1.isPlaying());
        idle(100);
        // Once the looper has run, v1 pauses and v2 plays, so starting one video stops the other.
        assertFalse(v1.isPlaying());
        assertTrue(((HTML5ReplacementVideoView) ((ViewGroup) page.getChildAt(5)).getChildAt(0)).isPlaying());

        // full-screen web video goes into fullscreen_video_layout; the action bar hides, then comes back
        FrameLayout fullscreen = new FrameLayout(reader);
        boolean[] hidden = {false};
        shadow(page).getWebChromeClient().onShowCustomView(fullscreen, () -> hidden[0] = true);
        idle(1000);
        assertSame(reader.findViewById(R.id.page_view_main_layout), fullscreen.getParent().getParent());
        assertTrue(page.isCustomVideoView());
        assertFalse(reader.getSupportActionBar().isShowing());
        shadow(page).getWebChromeClient().onHideCustomView();
        idle(1000);
        assertNull(fullscreen.getParent());
        // Hiding the custom view detaches the frame, runs the callback passed in, and shows the
        // action bar again.
        assertTrue(hidden[0]);
        assertTrue(reader.getSupportActionBar().isShowing());

        // a video of the page's JSON, played again after the page reset its state and reloaded
        String video = "{\"x\":0,\"y\":0,\"width\":100,\"height\":50,\"src\":\"clip.mp4\"}";
        // A bare JSON notification with a rectangle and a source also adds a video container and
        // plays it.
        handler(page).handleNotification(video);
        idle(100);
        handler(page).handleNotification("resetstate://");
        idle(500);
        handler(page).handleNotification(video);
        idle(100);
        // After the reset and reload, the same notification still adds a new container as the last
        // child, and its video plays.
        View shown = page.getChildAt(page.getChildCount() - 1);
        assertTrue(shown instanceof HTML5ReplacementVideoViewContainer);
        assertTrue(((HTML5ReplacementVideoView) ((ViewGroup) shown).getChildAt(0)).isPlaying());
    }

    private static void assertPlaced(View view, Class<?> type, float x, float y, float width, float height) {
        // The class must match exactly; a subclass fails.
        assertEquals(type, view.getClass());
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        // The float rectangle is rounded before it is compared with the AbsoluteLayout params.
        assertEquals(Arrays.asList(Math.round(x), Math.round(y), Math.round(width), Math.round(height)),
                Arrays.asList(lp.x, lp.y, lp.width, lp.height));
    }

    @Test
    public void screenshotAsksForStorageThenSavesThePageWithTheShutterSound() {
        openReader();
        send("screenshot://");
        // Without the storage permission, the screenshot request only asks for it with this
        // request code.
        assertEquals(12, shadowOf(reader).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((AudioManager) reader.getSystemService(AudioManager.class)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Every MediaPlayer created from here on is captured, and any source is given a short
        // duration so that it can play.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The permission result is passed in by hand with a granted status, which runs the delayed
        // screenshot.
        reader.onRequestPermissionsResult(12, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});

        // With notification volume above zero, the first player created, the shutter sound, is
        // playing.
        assertTrue(players.get(0).isPlaying());
        assertTrue(new File(Utility.getBaseFileDirString(reader), "screenshot.jpg").length() > 0);
        // The saved image is also entered in the shared media store's external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(reader.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void aPageThatScrollsInsideKeepsTheSwipe() {
        openReader();
        // When the page reports false, the pager does not take the drag; when it reports true, the
        // pager does.
        handler(web(P2)).notifyAppCanScroll(false);
        assertFalse(pagerTakesDrag());
        handler(web(P2)).notifyAppCanScroll(true);
        assertTrue(pagerTakesDrag());
    }

    private boolean pagerTakesDrag() {
        long t = SystemClock.uptimeMillis();
        // A press at x 200 and a move to x 100 ten milliseconds later make a 100-pixel horizontal
        // drag; the result of the move tells whether the pager intercepts it.
        pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        return pager.onInterceptTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }
}
