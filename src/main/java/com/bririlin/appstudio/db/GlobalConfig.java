/*
 * Keeps app-wide values of a publication database in one row, read and created on demand by
 * getRecord. The setters only change the field in memory; the row changes only when save is called
 * on the record.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

/**
 * App-wide values of a publication database, kept in a single row.
 */
public class GlobalConfig extends ActiveRecord {

    @DbColumn
    public String lastViewedIssueIdentifier;
    public String getLastViewedIssueIdentifier() {
        return lastViewedIssueIdentifier;
    }

    public void setLastViewedIssueIdentifier(String value) {
        lastViewedIssueIdentifier = value;
    }

    /** The single row, inserted when absent. */
    public static GlobalConfig getRecord(Context context, SQLiteDatabase db) throws DatabaseException {
        // The oldest row by _id is taken, so if extra rows ever exist, the same first one keeps
        // being returned.
        GlobalConfig config = queryFirst(db, GlobalConfig.class, "SELECT * FROM GlobalConfig ORDER BY _id LIMIT 1");
        if (config == null) {
            config = new GlobalConfig();
            config.save(db);
        }
        return config;
    }
}
