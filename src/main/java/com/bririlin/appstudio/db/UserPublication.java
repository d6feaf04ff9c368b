package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication the logged-in user can open (publication database): display name and config URL.
 */
public class UserPublication extends ActiveRecord {

    private static final String TAG = "UserPublication";

    @DbColumn
    public String displayName;

    @DbColumn
    public String url;

    /** All rows in stored order; empty on errors. */
    public static List<UserPublication> all(SQLiteDatabase db) {
        try {
            return new UserPublication().selectAll(db);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the user's publications", ex);
            return new ArrayList<UserPublication>();
        }
    }

    /** Replaces every stored row by the list (in one transaction; failures are logged). */
    public static void replaceAll(SQLiteDatabase db, List<UserPublication> publications) {
        db.beginTransaction();
        try {
            db.delete("UserPublication", null, null);
            for (UserPublication publication : publications) {
                publication._id = null;
                publication.save(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.w(TAG, "Failed to store the user's publications", ex);
        } finally {
            db.endTransaction();
        }
    }
}
