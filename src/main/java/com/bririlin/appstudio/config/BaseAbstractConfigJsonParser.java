package com.bririlin.appstudio.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Subscription;

import org.json.JSONObject;

/**
 * Parsing shared by the application config and multi-publication feeds.
 */
public abstract class BaseAbstractConfigJsonParser {

    protected BaseAbstractConfigJsonParser() {
    }

    /**
     * Creates or updates the Subscription row for one element of a feed's subscriptions array.
     * Rows are matched by their "identifier" within the given config (null = not tied to a config); the
     * optional keys name, productId and url are stored with it.
     */
    protected Subscription processSubscription(SQLiteDatabase db, JSONObject json, ApplicationConfig config) throws Exception {
        String identifier = json.getString("identifier");

        Subscription subscription = new Subscription();
        Cursor cursor = (config == null)
                ? db.rawQuery("SELECT * FROM Subscription WHERE identifier=? AND config IS NULL", new String[]{identifier})
                : db.rawQuery("SELECT * FROM Subscription WHERE identifier=? AND config=?", new String[]{identifier, "" + config._id});
        try {
            if (cursor.moveToFirst()) {
                subscription.populateFromCursor(db, cursor);
            }
        } finally {
            cursor.close();
        }

        subscription.identifier = identifier;
        subscription.config = config;
        subscription.name = json.optString("name", null);
        subscription.productId = json.optString("productId", null);
        subscription.url = json.optString("url", null);
        subscription.save(db);
        return subscription;
    }
}
