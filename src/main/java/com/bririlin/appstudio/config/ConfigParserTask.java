/*
 * Parses a config feed string into the database on a background thread and reports the outcome on
 * the main thread. doInBackground runs ConfigJsonParser and keeps any ConfigurationException in
 * mError; onPostExecute uses mError to choose between the success broadcasts and an error
 * broadcast, and sends broadcastConfigRefreshed in both cases. The nested parser hooks into the
 * base parser: before the issues are processed it snapshots the stored issues, and afterwards it
 * marks as deleted each stored issue of this config that the feed no longer lists.
 */
package com.bririlin.appstudio.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses a downloaded config feed into the database off the main thread, then reports the result
 * through the manager's broadcasts.
 */
public class ConfigParserTask extends AsyncTask<Void, Void, List<Issue>> {

    private static final String TAG = "ConfigParserTask";

    protected final ApplicationConfigManager mManager;
    protected final ApplicationConfig mConfig;
    protected final String mConfigJson;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread; null means the parse succeeded.
     */
    protected ConfigurationException mError;

    public ConfigParserTask(ApplicationConfigManager manager, ApplicationConfig config, String configJson) {
        mManager = manager;
        mConfig = config;
        mConfigJson = configJson;
    }

    @Override
    protected List<Issue> doInBackground(Void... voids) {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            return new ConfigJsonParser(mConfig, mConfigJson).parseApplicationConfigurationJson(db);
        } catch (ConfigurationException e) {
            Log.e(TAG, "Failed to parse the application config", e);
            mError = e;
            // The null result is not what signals failure; onPostExecute looks only at mError.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Issue> issues) {
        if (mError == null) {
            mManager.broadcastConfigUpdated();
            mManager.broadcastConfigRefreshed();
            if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON) {
                // Redundant content is removed only after a successful parse, and only when the
                // flag is on.
                mManager.ensureRedundantContentRemoved();
            }
        } else {
            // A wrapping ConfigurationException carries the real error as its cause, so that
            // message is preferred; for example, a wrapped exception with no message is reported
            // by its toString, which names its class.
            Throwable cause = (mError.getCause() != null) ? mError.getCause() : mError;
            mManager.broadcastConfigUpdateError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            // Refreshed is sent on failure as well, so listeners learn that the refresh finished
            // either way.
            mManager.broadcastConfigRefreshed();
        }
    }

    /**
     * Parses a feed held in memory. Stored issues of this config that the feed no longer lists are
     * marked deleted and, with Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON, get a DeleteIssueJob.
     */
    public static class ConfigJsonParser extends AbstractApplicationJsonParser {

        private final ApplicationConfig mParsedConfig;
        private final String mJson;
        /**
         * Set in beforeProcessIssues; afterProcessIssues requires that call to have come first, or
         * this map is still null.
         */
        private HashMap<String, Issue> mStoredIssues;

        public ConfigJsonParser(ApplicationConfig config, String json) {
            super(config);
            mParsedConfig = config;
            mJson = json;
        }

        @Override
        protected ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException {
            // A missing feed becomes a ConfigurationException, which doInBackground records in
            // mError.
            if (mJson == null) {
                throw new ConfigurationException("No configuration json");
            }
            return new ConfigTokener(mJson);
        }

        @Override
        protected void beforeProcessIssues(SQLiteDatabase db, HashMap<String, Issue> currentIssues) {
            // Copying into a new map keeps the snapshot independent of later changes to the
            // caller's map.
            mStoredIssues = new HashMap<String, Issue>(currentIssues);
        }

        @Override
        protected void afterProcessIssues(SQLiteDatabase db, List<Issue> issues) {
            Set<String> listed = new HashSet<String>();
            for (Issue issue : issues) {
                listed.add(issue.identifier);
            }
            try {
                for (Issue issue : mStoredIssues.values()) {
                    // Skips issues the feed still lists and issues of other configs; for example,
                    // with A, B and C stored and a feed listing A and C, only B is marked deleted.
                    if (listed.contains(issue.identifier) || !belongsToConfig(issue)) {
                        continue;
                    }
                    issue.setDeleted(true);
                    issue.save(db);
                    // The existing-job check keeps repeated parses from queuing a second deletion
                    // job for the same issue.
                    if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON && !hasDeleteJob(db, issue.identifier)) {
                        DeleteIssueJob.saveNew(db, issue);
                    }
                }
            } catch (Exception e) {
                // Rolls the whole parse back.
                throw new RuntimeException(e);
            }
        }

        /**
         * Issues of other publications share the table in multi-publication mode.
         */
        private boolean belongsToConfig(Issue issue) {
            // An issue counts as this config's whenever either config id is unknown; only two
            // known, different ids exclude it, for example issue config 5 against parsed config 7.
            return issue.config == null || issue.config._id == null || mParsedConfig._id == null
                    || issue.config._id.equals(mParsedConfig._id);
        }

        private static boolean hasDeleteJob(SQLiteDatabase db, String issueIdentifier) {
            Cursor cursor = db.rawQuery("SELECT _id FROM DeleteIssueJob WHERE issueIdentifier=?", new String[]{issueIdentifier});
            try {
                // moveToFirst returns true when at least one job row exists; the finally block
                // closes the cursor on every path.
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
    }
}
