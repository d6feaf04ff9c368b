/*
 * Lets models that write their own SQL store nullable values and read them back. Booleans go in as
 * 1 or 0 and records as their _id. Any nonzero integer reads back as true.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;

/**
 * Binding and reading helpers for models that write their own SQL. A null value binds NULL; every
 * *FromCursor returns null when the column is absent or NULL.
 */
public class DbHelper {

    public static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    public static void bindInteger(SQLiteStatement stmt, int index, Integer value) {
        // The value is widened to long so only one method handles NULL; e.g. Integer 5 binds as
        // 5L, and null binds NULL.
        bindLong(stmt, index, (value == null) ? null : value.longValue());
    }

    public static void bindLong(SQLiteStatement stmt, int index, Long value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindLong(index, value);
        }
    }

    public static void bindBoolean(SQLiteStatement stmt, int index, Boolean value) {
        // e.g. true binds 1, false binds 0 and null binds NULL, so the three-state Boolean
        // survives a round trip through booleanFromCursor.
        bindLong(stmt, index, (value == null) ? null : (value ? 1L : 0L));
    }

    /** Binds the record's _id. */
    public static void bindActiveRecord(SQLiteStatement stmt, int index, ActiveRecord record) {
        // A null record and an unsaved one (null _id) both bind NULL, so the linked record must be
        // saved first for the link to be stored.
        bindLong(stmt, index, (record == null) ? null : record._id);
    }

    public static Long longFromCursor(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a column the query did not select, so the same readers work
        // with narrower SELECTs; the other readers follow the same rule.
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getLong(index);
    }

    public static Integer integerFromCursor(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getInt(index);
    }

    public static String stringFromCursor(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    public static Boolean booleanFromCursor(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getInt(index) != 0;
    }
}
