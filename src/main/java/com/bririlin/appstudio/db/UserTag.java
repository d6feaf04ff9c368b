package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag the user created for notes, linked to notes through UserNoteTag. Equal by _id.
 */
public class UserTag extends ActiveRecord {

    private static final String TAG = "UserTag";

    @DbColumn
    public String name;

    /** All tags by name; empty on errors. */
    public static List<UserTag> getAllUserDefinedTags() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            return query(db, UserTag.class, "SELECT * FROM UserTag ORDER BY name COLLATE NOCASE");
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the user tags", ex);
            return new ArrayList<UserTag>();
        }
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        return (that instanceof UserTag) && _id != null && _id.equals(((UserTag) that)._id);
    }

    @Override
    public int hashCode() {
        return (_id != null) ? _id.hashCode() : System.identityHashCode(this);
    }

    /** The name, as list adapters show it. */
    @Override
    public String toString() {
        return name;
    }
}
