package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Font sizes an issue's pages come in (Page.fontSize).
 */
public class Font {

    private static final String TAG = "Font";

    /** Distinct non-null page font sizes of the issue, ascending; empty on errors. */
    public static List<Integer> fontSizeForIssue(SQLiteDatabase db, String issueIdentifier) {
        List<Integer> sizes = new ArrayList<Integer>();
        if (issueIdentifier == null) {
            return sizes;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT p.fontSize FROM Page AS p INNER JOIN Issue AS i ON p.issue=i._id "
                    + "WHERE i.identifier=? AND p.fontSize IS NOT NULL ORDER BY p.fontSize",
                    new String[] {issueIdentifier});
            while (cursor.moveToNext()) {
                sizes.add(cursor.getInt(0));
            }
        } catch (Throwable ex) {
            Log.w(TAG, "Failed to get the font sizes of issue " + issueIdentifier, ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sizes;
    }

    /** The middle one of the sizes, ascending as fontSizeForIssue gives them (the issue's regular size); 0 for an empty list. */
    public static int appropriateSizeForIssue(List<Integer> sizes, String issueIdentifier) {
        if (sizes.isEmpty()) {
            return 0;
        }
        return sizes.get(sizes.size() / 2);
    }
}
