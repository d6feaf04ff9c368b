package com.selvevio.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens a database holding one table per model class. onCreate creates every table; onUpgrade
 * creates the tables missing from the old database and lets each model that already had a table
 * upgrade it through ActiveRecord.onUpgrade. The models are also registered for cascades.
 */
public abstract class SelveVioDatabaseHelper extends SQLiteOpenHelper {

    private final List<Class<? extends ActiveRecord>> models;

    @SafeVarargs
    protected SelveVioDatabaseHelper(Context context, String name, int version, Class<? extends ActiveRecord>... models) {
        super(context, name, null, version);
        this.models = Arrays.asList(models);
        ActiveRecord.registerModels(this.models);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<? extends ActiveRecord> model : models) {
            createTable(db, model);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A table created here already has the current schema, so only older tables are upgraded.
        List<Class<? extends ActiveRecord>> existing = new ArrayList<Class<? extends ActiveRecord>>();
        for (Class<? extends ActiveRecord> model : models) {
            if (ActiveRecord.tableExists(db, model)) {
                existing.add(model);
            } else {
                createTable(db, model);
            }
        }
        for (Class<? extends ActiveRecord> model : existing) {
            ActiveRecord.newInstance(model).onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Creates the table of one model with its current columns. Override to add columns that have
     * no field.
     */
    protected void createTable(SQLiteDatabase db, Class<? extends ActiveRecord> model) {
        ActiveRecord.createTable(db, model);
    }
}
