/*
 * Maps DbColumn fields of ActiveRecord subclasses to SQLite rows by reflection. columns() caches
 * one ordered field list per class, and createTable, save, populateFromCursor and select all walk
 * that list, so it fixes the column order. Values are converted by toColumnValue on the way in and
 * by readColumn on the way out. A field that refers to another record comes back as a lazy stub
 * holding only the id, which refreshIfLazy fills in. delete cascades through the models handed to
 * registerModels, so that call must come before a delete can find the rows that refer to the
 * deleted one.
 */
package com.selvevio.android.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A row of the table named after the class's simple name. The table has
 * {@code _id INTEGER PRIMARY KEY AUTOINCREMENT} plus one column per non-static {@link DbColumn}
 * field, named after the field: String and enums (by name) are TEXT, Double is REAL,
 * Integer/Long/Boolean (1/0)/Date (epoch ms) are INTEGER, and a field typed as another
 * ActiveRecord is an INTEGER holding that record's _id, read back as a lazy stub.
 * Subclasses need a public no-arg constructor.
 */
public abstract class ActiveRecord {

    /**
     * Per-class cache guarded by locking on the map itself. The cached lists are shared with
     * callers, so they must not be modified.
     */
    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();
    /** Models of every helper created so far; deletes look here for cascading references. */
    private static final Set<Class<? extends ActiveRecord>> sModels = new LinkedHashSet<Class<? extends ActiveRecord>>();

    /**
     * Null means the row was never inserted; save inserts in that case, and delete sets it back to
     * null.
     */
    public Long _id;
    /**
     * Set on stubs made by readColumn and cleared by refresh.
     */
    private boolean lazy;

    public Long getId() {
        return _id;
    }

    /** A lazy record holds only its _id until refreshed. */
    public boolean isLazy() {
        return lazy;
    }

    public void setLazy(boolean value) {
        lazy = value;
    }

    /**
     * Only the simple name is used, so the package takes no part in the table name.
     */
    public static String tableName(Class<?> model) {
        return model.getSimpleName();
    }

    /** The column fields of a model, superclass columns first. */
    public static List<Field> columns(Class<?> model) {
        // The lock is reentrant, so the recursive call for the superclass can take it again.
        synchronized (sColumns) {
            List<Field> result = sColumns.get(model);
            if (result == null) {
                result = new ArrayList<Field>();
                Class<?> parent = model.getSuperclass();
                // Recursion climbs while the superclass is still an ActiveRecord type.
                // ActiveRecord's own _id and lazy have no DbColumn, so they add no columns.
                if (parent != null && ActiveRecord.class.isAssignableFrom(parent)) {
                    result.addAll(columns(parent));
                }
                // getDeclaredFields has no guaranteed order, but the cache fixes one list per
                // class for the process, so every SQL statement built here uses the same order.
                for (Field field : model.getDeclaredFields()) {
                    if (field.isAnnotationPresent(DbColumn.class) && !Modifier.isStatic(field.getModifiers())) {
                        // Lets private fields be read and written by save, select and
                        // populateFromCursor.
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
                sColumns.put(model, result);
            }
            return result;
        }
    }

    static void registerModels(Collection<Class<? extends ActiveRecord>> models) {
        synchronized (sModels) {
            sModels.addAll(models);
        }
    }

    public static <T extends ActiveRecord> T newInstance(Class<T> model) {
        try {
            // Needs a no-arg constructor; any reflection failure is rethrown unchecked.
            return model.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot instantiate " + model.getName(), ex);
        }
    }

    public static void createTable(SQLiteDatabase db, Class<? extends ActiveRecord> model) {
        // For example, model Foo with fields String title and Boolean read gives CREATE TABLE Foo
        // (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, read INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName(model))
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(model)) {
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
        }
        db.execSQL(sql.append(')').toString());
    }

    public static boolean tableExists(SQLiteDatabase db, Class<? extends ActiveRecord> model) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[] {tableName(model)}) > 0;
    }

    /**
     * Runs a query whose rows belong to the model's table and returns them populated. The cursor
     * is closed before returning.
     */
    public static <T extends ActiveRecord> List<T> query(SQLiteDatabase db, Class<T> model, String sql, String... args) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                T row = newInstance(model);
                row.populateFromCursor(db, cursor);
                result.add(row);
            }
        } catch (DatabaseException ex) {
            throw new IllegalStateException(ex);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** First row of {@link #query}, or null. */
    public static <T extends ActiveRecord> T queryFirst(SQLiteDatabase db, Class<T> model, String sql, String... args) {
        List<T> rows = query(db, model, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Inserts when _id is null (and stores the new rowid), otherwise updates the row by _id. */
    public Long save(SQLiteDatabase db) throws DatabaseException {
        String table = tableName(getClass());
        List<Field> columns = columns(getClass());
        StringBuilder sql = new StringBuilder();
        // With columns title and read this builds INSERT INTO Foo (title, read) VALUES (?, ?);
        // otherwise UPDATE Foo SET title=?, read=? WHERE _id=?.
        if (_id == null) {
            StringBuilder values = new StringBuilder();
            for (Field field : columns) {
                sql.append(sql.length() == 0 ? "" : ", ").append(field.getName());
                values.append(values.length() == 0 ? "?" : ", ?");
            }
            sql.insert(0, "INSERT INTO " + table + " (").append(") VALUES (").append(values).append(')');
        } else {
            for (Field field : columns) {
                sql.append(sql.length() == 0 ? "" : ", ").append(field.getName()).append("=?");
            }
            sql.insert(0, "UPDATE " + table + " SET ").append(" WHERE _id=?");
        }

        SQLiteStatement stmt = null;
        try {
            stmt = db.compileStatement(sql.toString());
            for (int i = 0; i < columns.size(); i++) {
                // Placeholders are numbered from 1 in column order; a null field is bound as NULL.
                DatabaseUtils.bindObjectToProgram(stmt, i + 1, toColumnValue(columns.get(i).get(this)));
            }
            if (_id == null) {
                long rowId = stmt.executeInsert();
                // executeInsert reports failure as -1 instead of throwing.
                if (rowId == -1) {
                    throw new DatabaseException("Failed to insert into " + table);
                }
                _id = rowId;
            } else {
                // The _id placeholder comes after every column, so with two columns it is index 3.
                stmt.bindLong(columns.size() + 1, _id);
                // An _id with no matching row updates nothing and raises no error; no row is
                // inserted.
                stmt.executeUpdateDelete();
            }
        } catch (IllegalAccessException | SQLException ex) {
            throw new DatabaseException("Failed to save " + table, ex);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return _id;
    }

    /**
     * Fills _id and the column fields from the cursor's same-named columns (absent or NULL gives
     * null, or 0/false for primitives), then calls handleOneToManyRelationships.
     */
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        int index = cursor.getColumnIndex("_id");
        // A cursor without an _id column leaves _id null.
        _id = (index < 0 || cursor.isNull(index)) ? null : cursor.getLong(index);
        try {
            for (Field field : columns(getClass())) {
                Object value = readColumn(cursor, field.getName(), field.getType());
                // A primitive field cannot hold null, so a missing value becomes false for boolean
                // and zeroOf for the others.
                if (value == null && field.getType().isPrimitive()) {
                    value = (field.getType() == boolean.class) ? Boolean.FALSE : zeroOf(field.getType());
                }
                field.set(this, value);
            }
        } catch (IllegalAccessException ex) {
            throw new DatabaseException("Failed to read " + tableName(getClass()), ex);
        }
        // Runs after every field and _id are set, so the hook can query by them.
        handleOneToManyRelationships(db);
    }

    /** Hook for loading dependent rows after populateFromCursor; nothing by default. */
    protected void handleOneToManyRelationships(SQLiteDatabase db) throws DatabaseException {
    }

    /** Reloads every column from the row with this _id and clears the lazy flag. */
    public void refresh(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        String table = tableName(getClass());
        if (_id == null) {
            throw new DatabaseException("Cannot refresh an unsaved " + table);
        }
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE _id=?", new String[] {_id.toString()});
        try {
            if (!cursor.moveToFirst()) {
                throw new DatabaseException("No " + table + " row with _id " + _id);
            }
            populateFromCursor(db, cursor);
            // Runs only after populateFromCursor succeeds; if populate throws, the record stays
            // lazy.
            setLazy(false);
        } finally {
            cursor.close();
        }
    }

    public void refreshIfLazy(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        if (lazy) {
            refresh(db);
        }
    }

    /**
     * First row matching this object as an example (see selectAll), or null.
     */
    protected ActiveRecord selectOne(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        // The limit follows ORDER BY _id, so the matching row with the lowest _id is returned.
        List<ActiveRecord> rows = select(db, " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Rows matching this object as an example, in _id order: every non-null non-primitive column
     * (and _id) must be equal; a referenced record matches by its _id.
     */
    public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db) {
        return select(db, "");
    }

    @SuppressWarnings("unchecked")
    private <T extends ActiveRecord> List<T> select(SQLiteDatabase db, String limit) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (_id != null) {
            where.append(" WHERE _id=?");
            args.add(_id.toString());
        }
        try {
            for (Field field : columns(getClass())) {
                // Primitive fields are skipped because they always hold a value. For example,
                // title "A", read true and _id null give WHERE title=? AND read=? with args "A"
                // and "1". A referenced record with no _id converts to null and adds no condition.
                Object value = field.getType().isPrimitive() ? null : toColumnValue(field.get(this));
                if (value != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(field.getName()).append("=?");
                    args.add(value.toString());
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        // The unchecked cast holds because every row is made from getClass().
        return (List<T>) query(db, getClass(), "SELECT * FROM " + tableName(getClass()) + where + " ORDER BY _id" + limit,
                args.toArray(new String[args.size()]));
    }

    /**
     * Deletes this row. Rows of registered models that reference it through a cascadeDelete
     * column are deleted first (with their own cascades); cascadeSetNull columns are cleared.
     */
    public void delete(SQLiteDatabase db) throws DatabaseException {
        if (_id == null) {
            // An unsaved record has no row and nothing can refer to it.
            return;
        }
        List<Class<? extends ActiveRecord>> models;
        synchronized (sModels) {
            // A copy is taken so the lock is not held during the recursive deletes below.
            models = new ArrayList<Class<? extends ActiveRecord>>(sModels);
        }
        try {
            for (Class<? extends ActiveRecord> model : models) {
                for (Field field : columns(model)) {
                    DbColumn column = field.getAnnotation(DbColumn.class);
                    // A column is kept only when it has a cascade flag, holds an ActiveRecord type
                    // that this record's class is assignable to, and its model's table exists. For
                    // example, Page with @DbColumn(cascadeDelete=true) Issue issue: deleting Issue
                    // 5 deletes each Page whose issue is 5.
                    if (!(column.cascadeDelete() || column.cascadeSetNull())
                            || !ActiveRecord.class.isAssignableFrom(field.getType())
                            || !field.getType().isAssignableFrom(getClass())
                            || !tableExists(db, model)) {
                        continue;
                    }
                    String where = " WHERE " + field.getName() + "=?";
                    // When both flags are set, cascadeDelete wins.
                    if (column.cascadeDelete()) {
                        for (ActiveRecord row : query(db, model, "SELECT * FROM " + tableName(model) + where, _id.toString())) {
                            // Each dependent row runs its own cascades before it is removed.
                            row.delete(db);
                        }
                    } else {
                        db.execSQL("UPDATE " + tableName(model) + " SET " + field.getName() + "=NULL" + where, new Object[] {_id});
                    }
                }
            }
            // This row is removed only after every dependent row has been handled.
            db.delete(tableName(getClass()), "_id=?", new String[] {_id.toString()});
        } catch (SQLException ex) {
            throw new DatabaseException("Failed to delete from " + tableName(getClass()), ex);
        }
        // Cleared so that a later save inserts a new row.
        _id = null;
    }

    /**
     * Called by SelveVioDatabaseHelper.onUpgrade for a model whose table existed before the
     * upgrade. Nothing by default.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String sqlType(Class<?> type) {
        // Any type not handled here throws, so createTable fails for models with such a field.
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == Double.class || type == double.class) {
            return "REAL";
        }
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Boolean.class || type == boolean.class || type == Date.class
                || ActiveRecord.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof Boolean) {
            // Booleans become 1/0, Dates epoch ms, enums their name, and records their _id,
            // matching sqlType. The WHERE arguments in select are built the same way.
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof ActiveRecord) {
            // An unsaved referenced record gives a null _id, which is stored as NULL.
            return ((ActiveRecord) value)._id;
        }
        return value;
    }

    private static Object zeroOf(Class<?> type) {
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        // Only int, long and double pass sqlType as non-boolean primitives, so anything reaching
        // here is double.
        return 0d;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readColumn(Cursor cursor, String name, Class<?> type) {
        int index = cursor.getColumnIndex(name);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        if (type == String.class) {
            return cursor.getString(index);
        }
        if (type == Integer.class || type == int.class) {
            return cursor.getInt(index);
        }
        if (type == Long.class || type == long.class) {
            return cursor.getLong(index);
        }
        if (type == Boolean.class || type == boolean.class) {
            // Any non-zero integer reads as true.
            return cursor.getInt(index) != 0;
        }
        if (type == Double.class || type == double.class) {
            return cursor.getDouble(index);
        }
        if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        if (type.isEnum()) {
            try {
                return Enum.valueOf((Class) type, cursor.getString(index));
            } catch (IllegalArgumentException ex) {
                // A stored name that is not a constant of the enum reads as null instead of
                // throwing.
                return null;
            }
        }
        // sqlType admits no other type, so what is left is an ActiveRecord reference. It becomes a
        // lazy stub holding only the id, loaded later by refreshIfLazy.
        ActiveRecord stub = newInstance(type.asSubclass(ActiveRecord.class));
        stub._id = cursor.getLong(index);
        stub.setLazy(true);
        return stub;
    }
}
