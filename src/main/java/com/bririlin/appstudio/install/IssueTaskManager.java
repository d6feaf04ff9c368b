package com.bririlin.appstudio.install;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The queue of issue bundle downloads, kept on the system DownloadManager. Remembers which
 * download belongs to which issue for the life of the process.
 */
public class IssueTaskManager {

    private final DownloadManager mDownloadManager;
    private final Map<Long, String> mDownloads = new HashMap<Long, String>();

    public IssueTaskManager(Context context) {
        mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * @return a query for this app's pending, running or paused downloads
     */
    public static DownloadManager.Query IssueDownloadInQueue() {
        return new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
    }

    /**
     * Queues the issue's bundle (Issue.url) for download into getBundleFile(issue identifier).
     *
     * @return the download id
     */
    public synchronized long enqueue(Issue issue) {
        File destination = getBundleFile(issue.identifier);
        destination.getParentFile().mkdirs();
        destination.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(issue.url));
        request.setTitle(issue.getTitle());
        request.setDestinationUri(Uri.fromFile(destination));
        long id = mDownloadManager.enqueue(request);
        mDownloads.put(id, issue.identifier);
        return id;
    }

    /**
     * Removes the download from the queue and from the DownloadManager.
     *
     * @return false when the issue had no queued download
     */
    public synchronized boolean cancel(String issueIdentifier) {
        Long id = getDownloadId(issueIdentifier);
        if (id == null) {
            return false;
        }
        mDownloads.remove(id);
        mDownloadManager.remove(id);
        return true;
    }

    /**
     * Forgets a finished download.
     *
     * @return the identifier of its issue, or null when the download is not one of ours
     */
    public synchronized String finish(long downloadId) {
        return mDownloads.remove(downloadId);
    }

    public synchronized Long getDownloadId(String issueIdentifier) {
        for (Map.Entry<Long, String> entry : mDownloads.entrySet()) {
            if (entry.getValue().equals(issueIdentifier)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public synchronized Map<Long, String> getDownloads() {
        return new HashMap<Long, String>(mDownloads);
    }

    /**
     * @return the download's DownloadManager row (the caller closes it), or null when it is gone
     */
    public Cursor queryDownload(long downloadId) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    public File getBundleFile(String issueIdentifier) {
        File folder = new File(AppStudioCore.getInstance().getAppStudioFilesDirectory(Environment.DIRECTORY_DOWNLOADS), "issues");
        return new File(folder, issueIdentifier.replaceAll("[^A-Za-z0-9._-]", "_") + ".zip");
    }
}
