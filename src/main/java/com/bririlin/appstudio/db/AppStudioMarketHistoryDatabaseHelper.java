/*
 * Opens the purchase-history database, a single fixed file holding only the MarketHistory table,
 * kept apart from the per-publication databases.
 */
package com.bririlin.appstudio.db;

import android.content.Context;

import com.selvevio.android.db.SelveVioDatabaseHelper;

/**
 * Database of store purchases (MarketHistory), shared by all publications.
 */
public class AppStudioMarketHistoryDatabaseHelper extends SelveVioDatabaseHelper {

    /**
     * No suffix is added, so every instance opens this same file.
     */
    public static final String DATABASE_NAME = "appstudio_market.db";
    public static final int DATABASE_VERSION = 1;

    public AppStudioMarketHistoryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, MarketHistory.class);
    }
}
