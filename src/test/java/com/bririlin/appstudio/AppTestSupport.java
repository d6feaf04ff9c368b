package com.bririlin.appstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AbsListView;

import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests and the start need around the app: the stub server of stubs/server, a fresh core for each
 * Robolectric application, AsyncTasks run in line, and the host's part of DownloadManager downloads.
 */
public final class AppTestSupport {
    public static final int PORT = 8765;
    private static java.nio.channels.FileLock serverLock;

    private AppTestSupport() {
    }

    /** Starts stubs/server/StubServer.java once per JVM (the app's URLs point at 127.0.0.1:8765). */
    public static synchronized void startStubServer() throws Exception {
        // a system property, not a static field: each Robolectric sandbox loads this class anew
        if (System.getProperty("appstudio.stub.started") != null) {
            return;
        }
        // one stub server on this port at a time: test runs of other checkouts wait here for its lock
        serverLock = new java.io.RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "appstudio-stub-" + PORT + ".lock"), "rw")
                .getChannel().lock();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // the port may still be held for a moment by the server of a test run that just ended: try again
        for (int attempt = 0; attempt < 20; attempt++) {
            Process p = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(PORT))
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                if (line.contains("listening")) {
                    System.setProperty("appstudio.stub.started", "true");
                    Thread drain = new Thread(() -> out.lines().forEach(l -> { })); // its request log
                    drain.setDaemon(true);
                    drain.start();
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        p.destroy();
                        try {
                            p.waitFor();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }));
                    return;
                }
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("stub server did not start");
    }

    /** Forgets the core of the previous Robolectric application and runs AsyncTasks in the calling thread. */
    public static void resetApp() throws Exception {
        AppStudioCore.instance = null;
        for (String name : new String[] {"writableDatabaseHelper", "readableDatabaseHelper",
                "writableMarketDatabaseHelper", "readableMarketDatabaseHelper"}) {
            setStatic(AppStudioCore.class, name, null);
        }
        setStatic(AppStudio.class, "writablePublicationDatabaseHelper", null);
        setStatic(AppStudio.class, "readablePublicationDatabaseHelper", null);
        Page.insertStatement = null;
        Page.updateStatement = null;
        PageContent.insertStatement = null;
        PageContent.updateStatement = null;
        ApplicationConfigManager.mLastViewedPublication = null;
        // FileProvider keeps the roots of the first application it served: each test has new folders
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Refreshes the default publication's config from the stub server, then installs the issue through the app's
     * own request (ISSUE_INSTALL_REQUEST), doing the host's part of the download. Returns the installed issue.
     */
    public static Issue installIssue(String identifier) throws Exception {
        AppStudio core = AppStudio.getInstance();
        core.initializeApplication();
        if (Issue.issueForIdentifier(core.getReadableDatabase(), identifier, true) == null) {
            refreshConfig();
        }
        core.requestInstall(identifier);
        idle();
        completeDownloads();
        return Issue.issueForIdentifier(core.getReadableDatabase(), identifier, true);
    }

    /** Refreshes the publication's config through the app's config manager and lets it finish. */
    public static void refreshConfig() {
        AppStudio.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();
        idle();
    }

    /** The reader on the issue, as AppStudioCore.startPageViewActivity starts it. */
    public static ActivityController<? extends PageViewActivity> openReader(String issue) {
        Class<? extends PageViewActivity> type = AppStudio.getInstance().getPageViewActivityClass().asSubclass(PageViewActivity.class);
        ActivityController<? extends PageViewActivity> reader = Robolectric.buildActivity(type,
                new Intent(RuntimeEnvironment.getApplication(), type).putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, issue)).setup();
        idle();
        return reader;
    }

    /** Identifiers of the issues in the screen's issue grid, in order. */
    public static List<String> shownIssues(Activity screen) {
        List<String> ids = new ArrayList<String>();
        AbsListView grid = screen.findViewById(R.id.issue_grid);
        for (FeaturedItem item : ((FeaturedManagerAdapter) grid.getAdapter()).copyOfObjects()) {
            ids.add(item.getItemIdentifier());
        }
        return ids;
    }

    /** Runs what is queued on the main looper until nothing is left. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's part of each queued DownloadManager download: fetches its URI to its destination, marks it
     * successful and broadcasts ACTION_DOWNLOAD_COMPLETE. Returns how many downloads it finished.
     */
    public static int completeDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        int done = 0;
        try (Cursor c = manager.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
                if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                    continue;
                }
                File to = new File(request.getDestination().getPath());
                to.getParentFile().mkdirs();
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    request.setTotalSize(to.length());
                    request.setBytesSoFar(to.length());
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (java.io.IOException e) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                }
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                done++;
            }
        }
        idle();
        return done;
    }
}
