/*
 * Drives the install life cycle of issues from request events. install sets the issue to state 1,
 * enqueues its bundle with IssueTaskManager, starts AppStudioService and polls progress on the
 * main looper. The download-complete broadcast hands the bundle to InstallTask, which unzips it,
 * stores issue.json in one transaction and fills the search index in the background. Failed and
 * cancelled installs go back to state 0 through installFailed; updates and deletes run a
 * DeleteIssueTask, and an update then installs again. The task manager's download map and
 * mInstalling together tell whether an issue is busy and whether the service may stop.
 */
package com.bririlin.appstudio.install;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioService;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.HttpClientDownloader;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs, cancels, updates and deletes issues on request through the EventCentre. An install
 * downloads the issue bundle with the DownloadManager (while AppStudioService runs in the
 * foreground), unzips it into Issue.baseIssuePath, turns its issue.json into Section, Content,
 * Tag, Page and PageContent rows, indexes the page text for search and marks the issue installed
 * (issueState 2). Progress and state changes are sent as events carrying ISSUE_ID.
 */
public class InstallManager {

    private static final String TAG = "InstallManager";
    /**
     * Delay between progress polls; each poll sends one DOWNLOAD_PROGRESS event per queued
     * download.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Context mContext;
    private final IssueTaskManager mTaskManager;
    /**
     * Bound to the main looper, so mProgressPoll always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Issues being unzipped and stored; touched on the main thread only. */
    private final Set<String> mInstalling = new HashSet<String>();

    public InstallManager() {
        mContext = AppStudioCore.getInstance().getApplicationContext();
        mTaskManager = new IssueTaskManager(mContext);
        AppStudioCore.getEventCentre().registerEventListener(mRequestListener,
                "ISSUE_INSTALL_REQUEST", "ISSUE_INSTALL_CANCEL_REQUEST", "ISSUE_UPDATE_REQUEST", "ISSUE_DELETE_REQUEST");
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 (API 33) a receiver registered at runtime must state whether it is
        // exported, so the flag variant is used there and the two-argument call before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mDownloadReceiver, filter);
        }
    }

    private final EventListener mRequestListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            String identifier = event.getStringProperty("ISSUE_ID");
            // Requests without an ISSUE_ID property are ignored.
            if (identifier == null) {
                return;
            }
            if (event.isType("ISSUE_INSTALL_REQUEST")) {
                install(identifier);
            } else if (event.isType("ISSUE_INSTALL_CANCEL_REQUEST")) {
                cancel(identifier);
            } else if (event.isType("ISSUE_UPDATE_REQUEST")) {
                // An update is a delete followed by a fresh install once the delete has finished.
                removeContent(identifier, true);
            } else if (event.isType("ISSUE_DELETE_REQUEST")) {
                removeContent(identifier, false);
            }
        }
    };

    private void install(String identifier) {
        // A second request for an issue with a queued download or a running InstallTask is
        // dropped.
        if (mTaskManager.getDownloadId(identifier) != null || mInstalling.contains(identifier)) {
            return;
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue issue = Issue.issueForIdentifier(db, identifier, true);
        // State 2 is the installed state set by storeDescription, so an installed issue is not
        // downloaded again until removeContent has run.
        if (issue == null || issue.url == null || issue.getIssueState() == 2) {
            Log.w(TAG, "Not installing issue " + identifier + ": unknown, without bundle url or installed");
            return;
        }
        // Issues that still need a purchase are never queued.
        if (issue.needsPurchase()) {
            Log.w(TAG, "Not installing issue " + identifier + ": not bought");
            return;
        }
        try {
            // State 1 marks a running download; cancel checks it and installFailed resets it. It
            // is saved before enqueueing, so a failure in either step leads to the same reset to
            // 0.
            issue.issueState = 1;
            issue.save(db);
            mTaskManager.enqueue(issue);
        } catch (Exception e) {
            Log.e(TAG, "Failed to queue the download of issue " + identifier, e);
            installFailed(identifier, true);
            return;
        }
        send("ISSUE_INSTALL_START", identifier);
        // A failed service start is only logged; the download stays queued.
        try {
            mContext.startService(new Intent(mContext, AppStudioService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to start the download service", e);
        }
        // Removing before posting keeps at most one pending poll, so repeated installs do not
        // speed up the polling.
        mHandler.removeCallbacks(mProgressPoll);
        mHandler.post(mProgressPoll);
    }

    private void cancel(String identifier) {
        if (mInstalling.contains(identifier)) {
            // The bundle is already downloaded and being stored.
            return;
        }
        mTaskManager.cancel(identifier);
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getWritableDatabase(), identifier, true);
        // Only an issue still in state 1 is reset; any other state is left as it is.
        if (issue != null && issue.getIssueState() == 1) {
            installFailed(identifier, true);
        }
    }

    /**
     * Deletes the issue's content through a persisted DeleteIssueJob; an update installs the
     * issue again afterwards.
     */
    private void removeContent(final String identifier, final boolean reinstall) {
        // An issue in the middle of InstallTask is not deleted, and the request is dropped rather
        // than deferred.
        if (mInstalling.contains(identifier)) {
            return;
        }
        // A queued download is cancelled before deleting, and the service stops if no other work
        // remains.
        mTaskManager.cancel(identifier);
        stopServiceIfIdle();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue issue = Issue.issueForIdentifier(db, identifier, true);
        if (issue == null) {
            return;
        }
        // onPostExecute is overridden so the reinstall for an update starts only after the delete
        // task has finished.
        DeleteIssueTask task = new DeleteIssueTask(false) {
            @Override
            protected void onPostExecute(Issue deleted) {
                super.onPostExecute(deleted);
                if (reinstall) {
                    install(identifier);
                }
            }
        };
        // If storing the job fails, the task still runs, without a job set.
        try {
            task.setCurrentDeleteIssueJob(DeleteIssueJob.saveNew(db, issue));
        } catch (Exception e) {
            Log.w(TAG, "Failed to store the delete job of issue " + identifier, e);
        }
        task.execute(issue);
    }

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives id -1; broadcasts that finish does not map to an issue end
            // here.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String identifier = mTaskManager.finish(downloadId);
            if (identifier == null) {
                return;
            }
            boolean successful = false;
            Cursor cursor = mTaskManager.queryDownload(downloadId);
            if (cursor != null) {
                int column = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // A missing status column counts as failure.
                successful = column >= 0 && cursor.getInt(column) == DownloadManager.STATUS_SUCCESSFUL;
                cursor.close();
            }
            File bundle = mTaskManager.getBundleFile(identifier);
            // Success needs both STATUS_SUCCESSFUL and a bundle file on disk.
            if (!successful || !bundle.isFile()) {
                Log.w(TAG, "Download of issue " + identifier + " failed");
                // Any partial file is deleted before the issue is reset to state 0.
                bundle.delete();
                installFailed(identifier, true);
                return;
            }
            send("DOWNLOAD_COMPLETE", identifier);
            // Added before the task starts, so cancel, delete, update and a new install all see
            // the issue as busy until onPostExecute removes it.
            mInstalling.add(identifier);
            new InstallTask(identifier, bundle).execute();
        }
    };

    private final Runnable mProgressPoll = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while downloads remain, so the loop stops by itself after the
            // last download leaves the map.
            Map<Long, String> downloads = mTaskManager.getDownloads();
            for (Map.Entry<Long, String> download : downloads.entrySet()) {
                Cursor cursor = mTaskManager.queryDownload(download.getKey());
                if (cursor != null) {
                    // longColumn reads a missing column as 0.
                    long soFar = longColumn(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    long total = longColumn(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    cursor.close();
                    sendProgress("DOWNLOAD_PROGRESS", download.getValue(), soFar, total);
                }
            }
            if (!downloads.isEmpty()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * duringDownload decides whether DOWNLOAD_ENDED comes before ISSUE_INSTALL_ENDED. A failure
     * inside InstallTask sends only the latter.
     */
    private void installFailed(String identifier, boolean duringDownload) {
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getWritableDatabase(), identifier, true);
        if (issue != null) {
            try {
                issue.issueState = 0;
                issue.save(AppStudioCore.getInstance().getWritableDatabase());
            } catch (Exception e) {
                Log.w(TAG, "Failed to reset issue " + identifier, e);
            }
        }
        if (duringDownload) {
            send("DOWNLOAD_ENDED", identifier);
        }
        send("ISSUE_INSTALL_ENDED", identifier);
        stopServiceIfIdle();
    }

    private void stopServiceIfIdle() {
        // The service stops only when no download is queued and no InstallTask is running.
        if (mTaskManager.getDownloads().isEmpty() && mInstalling.isEmpty()) {
            mContext.stopService(new Intent(mContext, AppStudioService.class));
        }
    }

    /**
     * Unzips a downloaded bundle and stores its description, off the main thread.
     */
    private class InstallTask extends AsyncTask<Void, Void, Boolean> {

        private final String mIdentifier;
        private final File mBundle;

        InstallTask(String identifier, File bundle) {
            mIdentifier = identifier;
            mBundle = bundle;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            // The issue is reloaded on the background thread; if its row is gone, the install
            // fails without unzipping.
            Issue issue = Issue.issueForIdentifier(db, mIdentifier, true);
            if (issue == null) {
                return false;
            }
            String path = issue.baseIssuePath(mContext);
            try {
                File folder = new File(path);
                unzip(mBundle, folder, mIdentifier);
                send("UZIP_COMPLETE", mIdentifier);
                // issue.json must sit at the bundle root. A missing file or invalid JSON throws
                // and fails the whole install.
                JSONObject description = new JSONObject(HttpClientDownloader.readString(new FileInputStream(new File(folder, "issue.json"))));
                Map<String, String> titles = new HashMap<String, String>();
                List<Page> pages = storeDescription(db, issue, description, titles);
                // Indexing runs after the transaction has committed and logs its own errors, so a
                // search index problem never undoes an install.
                indexPages(issue, pages, titles, folder);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to install issue " + mIdentifier, e);
                // On failure the unzipped folder is deleted, while the transaction of
                // storeDescription rolls back its rows.
                new DeleteIssueTask(false).deleteContentsOnSdCard(path);
                return false;
            } finally {
                // The downloaded bundle is deleted in every outcome, so a retry downloads it
                // again.
                mBundle.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean installed) {
            // onPostExecute runs on the main thread, which keeps the main-thread rule of
            // mInstalling.
            mInstalling.remove(mIdentifier);
            if (installed) {
                send("ISSUE_INSTALL_COMPLETE", mIdentifier);
                stopServiceIfIdle();
            } else {
                // Passing false sends ISSUE_INSTALL_ENDED without DOWNLOAD_ENDED, since the
                // download itself had finished.
                installFailed(mIdentifier, false);
            }
        }
    }

    /**
     * Extracts the bundle into the folder, sending UZIP_PROGRESS in compressed bytes read.
     */
    private static void unzip(File bundle, File folder, String identifier) throws IOException {
        // Progress counts compressed bytes read from the file, so it ends near bundle.length(): a
        // 10 MB bundle read 4 MB in reports about 4 of 10 MB, whatever the unpacked size.
        final long expected = bundle.length();
        // A one-element array lets the anonymous stream update a count that this method reads.
        final long[] consumed = new long[1];
        InputStream counting = new FilterInputStream(new BufferedInputStream(new FileInputStream(bundle))) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) {
                    consumed[0]++;
                }
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) {
                    consumed[0] += n;
                }
                return n;
            }
        };
        ZipInputStream zip = new ZipInputStream(counting);
        // The trailing separator makes the prefix test exact, so a sibling folder such as
        // issueX-other does not pass as inside issueX.
        String root = folder.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                // Canonical paths resolve .. segments, so an entry that would land outside the
                // issue folder stops the unzip and fails the install.
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bundle entry outside the issue folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are created for files too, because the bundle need not list a
                    // folder entry before its files.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
                // Sent once per entry, not once per buffer written.
                sendProgress("UZIP_PROGRESS", identifier, consumed[0], expected);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Writes the rows of the bundle description (issue.json) and marks the issue installed, in
     * one transaction.
     *
     * @param titles receives the title of each page's first content, by page identifier
     * @return the pages in reading order
     */
    private static List<Page> storeDescription(SQLiteDatabase db, Issue issue, JSONObject description, Map<String, String> titles) throws Exception {
        // Every row and the installed state commit together; any exception, including a
        // JSONException for an unknown content reference, rolls all of them back.
        db.beginTransaction();
        try {
            Map<String, Section> sections = new HashMap<String, Section>();
            JSONArray sectionsJson = description.optJSONArray("sections");
            for (int i = 0; sectionsJson != null && i < sectionsJson.length(); i++) {
                JSONObject json = sectionsJson.getJSONObject(i);
                Section section = new Section();
                section.title = json.optString("title", null);
                section.colour = json.optString("colour", null);
                section.save(db);
                // The map is keyed by the feed's section id, which pages refer to and which
                // Section itself does not store.
                sections.put(json.getString("id"), section);
            }

            Map<String, Content> contents = new HashMap<String, Content>();
            JSONArray contentsJson = description.optJSONArray("contents");
            for (int i = 0; contentsJson != null && i < contentsJson.length(); i++) {
                JSONObject json = contentsJson.getJSONObject(i);
                Content content = new Content();
                content.setIdentifier(json.getString("id"));
                content.setIssue(issue);
                content.title = json.optString("title", null);
                content.socialComment = json.optString("socialComment", null);
                if (json.has("type")) {
                    // ContentType.valueOf throws on an unknown type name, which fails the install.
                    content.setContentType(ContentType.valueOf(json.getString("type")));
                }
                content.save(db);
                contents.put(content.getIdentifier(), content);
                JSONArray tags = json.optJSONArray("tags");
                for (int t = 0; tags != null && t < tags.length(); t++) {
                    ContentValues link = new ContentValues();
                    link.put("content", content._id);
                    // tagId reuses the Tag row of the same name or inserts one, so repeated tag
                    // names share one row.
                    link.put("tag", tagId(db, tags.getString(t)));
                    db.insertOrThrow("ContentTags", null, link);
                }
            }

            List<Page> pages = new ArrayList<Page>();
            JSONArray pagesJson = description.getJSONArray("pages");
            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject json = pagesJson.getJSONObject(i);
                Page page = new Page();
                page.setIdentifier(json.getString("id"));
                page.setFileUrl(json.getString("file"));
                // Anything other than the exact string landscape, including a missing value, gives
                // PORTRAIT.
                page.setOrientation("landscape".equals(json.optString("orientation")) ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT);
                page.setFontSize(json.optInt("fontSize", 0));
                page.setWidth(json.has("width") ? json.getInt("width") : null);
                page.setHeight(json.has("height") ? json.getInt("height") : null);
                page.setThumbnailImageUrl(json.optString("thumbnail", null));
                page.setPreviewImageUrl(json.optString("preview", null));
                page.setPaged(json.optBoolean("paged", false));
                page.setResponsive(json.optBoolean("responsive", false));
                // Without order, the position is the one-based array index, so the third page gets
                // 3.
                page.setIssuePosition(json.optInt("order", i + 1));
                page.setPageAbstract(json.optString("abstract", null));
                // A page without a section id, or with an unknown one, gets no section.
                page.setSection(sections.get(json.optString("section")));
                page.setIssue(issue);
                // The page is saved now so it has an _id for its PageContent rows, and saved again
                // below once it is linked to its neighbours.
                page.save(db);
                pages.add(page);

                String title = null;
                JSONArray refs = json.optJSONArray("contents");
                for (int r = 0; refs != null && r < refs.length(); r++) {
                    JSONObject ref = refs.getJSONObject(r);
                    Content content = contents.get(ref.getString("content"));
                    if (content == null) {
                        throw new JSONException("Page " + page.identifier + " names unknown content " + ref.getString("content"));
                    }
                    if (title == null) {
                        // The title used for search is that of the page's first listed content.
                        title = content.title;
                    }
                    PageContent pageContent = new PageContent();
                    pageContent.setPage(page);
                    pageContent.setContent(content);
                    // pageOfContent defaults to 1.
                    pageContent.setPageOfContent(ref.optInt("pageOfContent", 1));
                    pageContent.save(db);
                }
                titles.put(page.identifier, title);
            }

            // Chains the pages of each orientation and font size in reading order.
            Collections.sort(pages, new Comparator<Page>() {
                @Override
                public int compare(Page a, Page b) {
                    // Sorting by issuePosition lets the JSON list pages in any order.
                    return a.issuePosition.compareTo(b.issuePosition);
                }
            });
            Map<String, Page> lastOfVariant = new HashMap<String, Page>();
            for (Page page : pages) {
                // Pages chain only within one orientation and font size. With portrait pages at
                // positions 1 and 3 and a landscape page at 2, page 1 links to 3 and page 2 stands
                // alone.
                String variant = page.orientation + "_" + page.fontSize;
                Page last = lastOfVariant.get(variant);
                if (last != null) {
                    last.setNextIfMatchingVariant(page);
                    page.setPreviousIfMatchingVariant(last);
                }
                lastOfVariant.put(variant, page);
            }
            for (Page page : pages) {
                // This second save stores the next and previous links set above.
                page.save(db);
            }

            // State 2 is written inside the same transaction, so an issue is marked installed only
            // together with all its rows.
            issue.issueState = 2;
            issue.downloadedDate = new Date();
            issue.setModified(false);
            issue.save(db);
            db.setTransactionSuccessful();
            return pages;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Looks a tag up by exact name and inserts it when absent, returning the row id either way.
     */
    private static long tagId(SQLiteDatabase db, String name) {
        Cursor cursor = db.rawQuery("SELECT _id FROM Tag WHERE name=?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insertOrThrow("Tag", null, values);
    }

    /**
     * Indexes the text of the pages of the first page's orientation and font size, so each
     * article is found once.
     */
    private static void indexPages(Issue issue, List<Page> pages, Map<String, String> titles, File folder) {
        try {
            SearchDatabaseHelper search = AppStudioCore.getInstance().getSearchDatabaseHelper();
            // The issue's old text is cleared first, so a reinstall leaves no rows for pages that
            // were dropped.
            search.removeIssue(issue.identifier);
            String indexedVariant = null;
            for (Page page : pages) {
                String variant = page.orientation + "_" + page.fontSize;
                // The first page in reading order fixes the indexed variant; if that page is
                // portrait, for example, every landscape page is skipped.
                if (indexedVariant == null) {
                    indexedVariant = variant;
                }
                File file = new File(folder, page.fileUrl);
                // Pages whose file is missing from the folder are skipped rather than failing the
                // indexing.
                if (!variant.equals(indexedVariant) || !file.isFile()) {
                    continue;
                }
                // Falls back to the issue title when the page has no content title.
                String title = (titles.get(page.identifier) != null) ? titles.get(page.identifier) : issue.getTitle();
                search.indexPage(issue.identifier, page.identifier, title, stripTags(HttpClientDownloader.readString(new FileInputStream(file))));
            }
        } catch (Exception e) {
            // An exception ends indexing at that page; pages already indexed stay in the index.
            Log.w(TAG, "Failed to index the pages of issue " + issue.identifier, e);
        }
    }

    static String stripTags(String html) {
        // Order matters: script and style blocks go first together with their content, then
        // comments, then the remaining tags. &amp; is decoded last, so &amp;lt; becomes &lt; and
        // not <.
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        // Collapses whitespace runs, such as the spaces left where tags were removed, to single
        // spaces.
        return text.replaceAll("\\s+", " ").trim();
    }

    private static long longColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index >= 0) ? cursor.getLong(index) : 0;
    }

    private static void send(String eventName, String identifier) {
        Bundle data = new Bundle();
        // Every event carries the issue identifier under ISSUE_ID, the same key the request
        // listener reads.
        data.putString("ISSUE_ID", identifier);
        AppStudioCore.getEventCentre().send(eventName, data);
    }

    private static void sendProgress(String eventName, String identifier, long soFar, long expected) {
        Bundle data = new Bundle();
        data.putString("ISSUE_ID", identifier);
        data.putLong("BYTES_SO_FAR", soFar);
        data.putLong("BYTES_EXPECTED", expected);
        AppStudioCore.getEventCentre().send(eventName, data);
    }
}
