package com.bririlin.appstudio.db;

import android.content.Context;

import com.selvevio.android.db.SelveVioDatabaseHelper;

/**
 * Database of the logged-in user's publications (UserPublication), shared across publication
 * switches.
 */
public class PublicationDatabaseHelper extends SelveVioDatabaseHelper {

    public static final String DATABASE_NAME = "appstudio_publications.db";
    public static final int DATABASE_VERSION = 1;

    public PublicationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, UserPublication.class);
    }
}
