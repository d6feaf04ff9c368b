package com.bririlin.appstudio.db;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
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
