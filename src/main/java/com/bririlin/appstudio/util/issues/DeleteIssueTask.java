package com.bririlin.appstudio.util.issues;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import java.io.File;

/**
 * Removes an installed issue's content: its page, content, section and tag link rows, its search
 * index entries and its files, and resets it to not downloaded. The issue's DeleteIssueJob (the
 * one set, or the stored one for the issue) records progress: state 1 once the rows are gone, and
 * the job is deleted with the files. Sends ISSUE_INSTALL_ENDED when done.
 */
public class DeleteIssueTask extends AsyncTask<Issue, Void, Issue> {

    private static final String TAG = "DeleteIssueTask";

    private final boolean mRemoveIssueRecord;
    private DeleteIssueJob mJob;

    /**
     * @param removeIssueRecord also delete the Issue row itself (for issues gone from the feed)
     */
    public DeleteIssueTask(boolean removeIssueRecord) {
        mRemoveIssueRecord = removeIssueRecord;
    }

    public void setCurrentDeleteIssueJob(DeleteIssueJob job) {
        mJob = job;
    }

    @Override
    protected Issue doInBackground(Issue... issues) {
        Issue issue = (issues.length > 0) ? issues[0] : null;
        Context context = AppStudioCore.getInstance().getApplicationContext();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

        if (issue == null) {
            return null;
        }
        if (mJob == null) {
            for (DeleteIssueJob job : DeleteIssueJob.getAll()) {
                if (issue.identifier.equals(job.issueIdentifier)) {
                    mJob = job;
                }
            }
        }

        String path = issue.baseIssuePath(context);
        try {
            removeIssueRows(db, issue);
            if (mJob != null) {
                mJob.issueDeleteState = 1;
                mJob.save(db);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete the content of issue " + issue.identifier, e);
            return issue;
        }
        try {
            AppStudioCore.getInstance().getSearchDatabaseHelper().removeIssue(issue.identifier);
        } catch (Exception e) {
            Log.w(TAG, "Failed to remove the search index of issue " + issue.identifier, e);
        }
        deleteContentsOnSdCard(path);
        return issue;
    }

    @Override
    protected void onPostExecute(Issue issue) {
        if (issue != null) {
            Bundle data = new Bundle();
            data.putString("ISSUE_ID", issue.identifier);
            AppStudioCore.getEventCentre().send("ISSUE_INSTALL_ENDED", data);
        }
    }

    private void removeIssueRows(SQLiteDatabase db, Issue issue) throws Exception {
        String[] args = new String[]{"" + issue._id};
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM ContentTags WHERE content IN (SELECT _id FROM Content WHERE issue=?)", args);
            db.execSQL("DELETE FROM PageContent WHERE page IN (SELECT _id FROM Page WHERE issue=?)", args);
            db.execSQL("DELETE FROM Section WHERE _id IN (SELECT section FROM Page WHERE issue=?)", args);
            db.execSQL("DELETE FROM Page WHERE issue=?", args);
            db.execSQL("DELETE FROM Content WHERE issue=?", args);
            if (mRemoveIssueRecord) {
                issue.delete(db);
            } else {
                issue.issueState = 0;
                issue.downloadedDate = null;
                issue.save(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the folder and everything in it, then the current job (its last step).
     *
     * @return true when nothing is left at the path
     */
    public boolean deleteContentsOnSdCard(String path) {
        boolean deleted = true;
        if (path != null) {
            deleted = deleteRecursively(new File(path));
        }
        if (deleted && mJob != null) {
            try {
                mJob.delete(AppStudioCore.getInstance().getWritableDatabase());
                mJob = null;
            } catch (Exception e) {
                Log.w(TAG, "Failed to delete the issue delete job", e);
            }
        }
        return deleted;
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
