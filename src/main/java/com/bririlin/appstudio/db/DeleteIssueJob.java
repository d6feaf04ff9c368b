package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A pending delete of an issue's files, kept until the delete finishes so an interrupted one can
 * be resumed. issueDeleteState 0 = not started; other values = partly done.
 */
public class DeleteIssueJob extends ActiveRecord {

    private static final String TAG = "DeleteIssueJob";

    @DbColumn
    public String issueIdentifier;

    /** Folder to delete. */
    @DbColumn
    public String issuePath;

    @DbColumn
    public Integer issueDeleteState;
    public int getIssueDeleteState() {
        return (issueDeleteState == null) ? 0 : issueDeleteState;
    }

    /** Stores a not started job for the issue's folder. */
    public static DeleteIssueJob saveNew(SQLiteDatabase db, Issue issue) throws DatabaseException {
        DeleteIssueJob job = new DeleteIssueJob();
        job.issueIdentifier = issue.identifier;
        job.issuePath = issue.baseIssuePath(AppStudioCore.getInstance().getApplicationContext());
        job.issueDeleteState = 0;
        job.save(db);
        return job;
    }

    /** Every stored job; empty on errors. */
    public static List<DeleteIssueJob> getAll() {
        try {
            return new DeleteIssueJob().selectAll(AppStudioCore.getInstance().getReadableDatabase());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the delete jobs", ex);
            return new ArrayList<DeleteIssueJob>();
        }
    }
}
