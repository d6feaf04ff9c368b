package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.SelveVioDatabaseHelper;

/**
 * The main database of a publication: issues, their pages and contents, and the user's bookmarks
 * and notes. Each publication has its own file, named DATABASE_NAME + suffix + ".db".
 */
public class AppStudioDatabaseHelper extends SelveVioDatabaseHelper {

    public static final String DATABASE_NAME = "appstudio";
    public static final int DATABASE_VERSION = 31;

    public AppStudioDatabaseHelper(Context context) {
        this(context, "");
    }

    public AppStudioDatabaseHelper(Context context, String nameSuffix) {
        super(context, DATABASE_NAME + nameSuffix + ".db", DATABASE_VERSION,
                ApplicationConfig.class, Subscription.class, MarketingTags.class, GlobalConfig.class, DeleteIssueJob.class,
                Issue.class, Section.class, Content.class, Tag.class, ContentTags.class, Page.class, PageContent.class,
                UserBookmark.class, UserNote.class, UserTag.class, UserNoteTag.class);
    }

    /**
     * Page.accelerated has no field (Page.onUpgrade adds it to older databases), so a new Page
     * table gets it here.
     */
    @Override
    protected void createTable(SQLiteDatabase db, Class<? extends ActiveRecord> model) {
        super.createTable(db, model);
        if (model == Page.class) {
            db.execSQL("ALTER TABLE Page ADD COLUMN accelerated INTEGER");
        }
    }

    /**
     * Page and PageContent keep statements compiled against the database they first saw; they are
     * dropped here so the next save compiles them against an open database.
     */
    @Override
    public synchronized void close() {
        super.close();
        Page.insertStatement = null;
        Page.updateStatement = null;
        PageContent.insertStatement = null;
        PageContent.updateStatement = null;
    }
}
