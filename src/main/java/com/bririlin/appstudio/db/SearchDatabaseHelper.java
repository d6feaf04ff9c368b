/*
 * Keeps a SQLite table of page text, one row per issue and page, and answers substring searches
 * over it. indexPage writes or replaces a page's row, and removeIssue clears every row of an
 * issue. search turns the term into an escaped LIKE pattern, can narrow the query to one issue,
 * and reads rows in insertion order. For each row it cuts the text down to a snippet around the
 * first case-insensitive match of the term.
 */
package com.bririlin.appstudio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text index of installed pages (table PageText: issueIdentifier, pageIdentifier, title, text),
 * filled by the installer and searched by the search screens.
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "search.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "PageText";
    /** Characters kept on each side of the match in a snippet. */
    private static final int SNIPPET_CONTEXT = 60;

    public SearchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Built on the application context, so the helper never keeps a caller's Activity context.
     */
    public static SearchDatabaseHelper createSearchDatabaseHelper(Context context) {
        return new SearchDatabaseHelper(context.getApplicationContext());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, issueIdentifier TEXT, "
                + "pageIdentifier TEXT, title TEXT, text TEXT)");
        // The issueIdentifier index serves removeIssue, the per-page delete in indexPage and the
        // issue filter of search.
        db.execSQL("CREATE INDEX PageTextIssue ON " + TABLE + " (issueIdentifier)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the text of a page, replacing what was stored for it. */
    public void indexPage(String issueId, String pageId, String title, String text) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("issueIdentifier", issueId);
        values.put("pageIdentifier", pageId);
        values.put("title", title);
        values.put("text", text);
        // Delete and insert share one transaction, so a failed insert restores the old row and a
        // page never ends up with two rows.
        db.beginTransaction();
        try {
            db.delete(TABLE, "issueIdentifier=? AND pageIdentifier=?", new String[] {issueId, pageId});
            db.insertOrThrow(TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeIssue(String issueId) {
        getWritableDatabase().delete(TABLE, "issueIdentifier=?", new String[] {issueId});
    }

    /**
     * Pages whose title or text contains the term (case-insensitive for ASCII), in one issue or
     * all when issueIdOrNull is null, in index order. An empty term finds nothing.
     */
    public List<SearchResult> search(String issueIdOrNull, String term) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        if (term == null || term.trim().length() == 0) {
            return results;
        }
        term = term.trim();
        // Backslash is escaped first, then % and _, so the term matches literally: "50%" becomes
        // the pattern %50\%%, which does not match "500".
        String pattern = "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // SQLite LIKE ignores case only for ASCII letters, which is where the case rule of this
        // search comes from.
        String where = "(text LIKE ? ESCAPE '\\' OR title LIKE ? ESCAPE '\\')";
        String[] args = {pattern, pattern};
        if (issueIdOrNull != null) {
            where += " AND issueIdentifier=?";
            // The argument array is rebuilt so its three values match the three placeholders of
            // the extended where clause.
            args = new String[] {pattern, pattern, issueIdOrNull};
        }
        // Rows are ordered by _id, the insertion order; because indexPage deletes and reinserts, a
        // reindexed page moves to the end of the results.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"issueIdentifier", "pageIdentifier", "title", "text"},
                where, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                SearchResult result = new SearchResult();
                result.issueIdentifier = cursor.getString(0);
                result.pageIdentifier = cursor.getString(1);
                result.title = cursor.getString(2);
                result.snippet = snippet(cursor.getString(3), term);
                results.add(result);
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    private static String snippet(String text, String term) {
        if (text == null) {
            return "";
        }
        // Locale.ROOT keeps the lower-casing independent of the device locale. A page found only
        // through its title gives at = -1, so the snippet then starts at the beginning of the
        // text.
        int at = text.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
        if (at < 0) {
            at = 0;
        }
        int start = Math.max(0, at - SNIPPET_CONTEXT);
        // With SNIPPET_CONTEXT 60, a 4-character term at offset 100 in a 300-character text gives
        // start 40 and end 164.
        int end = Math.min(text.length(), at + term.length() + SNIPPET_CONTEXT);
        // An ellipsis marks each side that was cut, so in the example above the result has one at
        // both ends.
        return (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");
    }
}
