package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.R;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

import java.util.Date;
import java.util.List;

/**
 * A publication's configuration feed: its URL, the last downloaded JSON and, for multi-publication
 * feeds, the publication's names. The first row of a publication database is that publication's
 * own record.
 */
public class ApplicationConfig extends ActiveRecord {

    @DbColumn
    public String url;
    @DbColumn
    public String publicationCode;
    @DbColumn
    public String configJson;
    @DbColumn
    public Date lastModified;
    @DbColumn
    public String identifier;
    @DbColumn
    public String organization;
    @DbColumn
    public String name;
    @DbColumn
    public String organizationName;
    @DbColumn
    public String displayName;

    public static String getDefaultConfigUrl(Context context) {
        return context.getString(R.string.default_config_url);
    }

    /**
     * The publication's own record (the oldest row), created with the default config URL when the
     * database has none.
     */
    public static ApplicationConfig getRecord(Context context, SQLiteDatabase db) throws DatabaseException {
        ApplicationConfig config = queryFirst(db, ApplicationConfig.class, "SELECT * FROM ApplicationConfig ORDER BY _id LIMIT 1");
        if (config == null) {
            config = new ApplicationConfig();
            config.url = getDefaultConfigUrl(context);
            config.save(db);
        }
        return config;
    }

    /** Makes sure a record with this URL exists. */
    public static void seedInitialRecord(SQLiteDatabase db, String url) throws DatabaseException {
        ApplicationConfig example = new ApplicationConfig();
        example.url = url;
        if (example.selectAll(db).isEmpty()) {
            example.save(db);
        }
    }

    public static List<ApplicationConfig> allConfigs(SQLiteDatabase db) {
        return new ApplicationConfig().selectAll(db);
    }

    /**
     * Points this record at the built-in config URL when it differs (e.g. after an app update),
     * dropping the stored JSON and date so the next refresh downloads the feed in full.
     */
    public void ensureAppConfigRecordIsUpToDate(Context context, SQLiteDatabase db) throws DatabaseException {
        String defaultUrl = getDefaultConfigUrl(context);
        if (!defaultUrl.equals(url)) {
            url = defaultUrl;
            configJson = null;
            lastModified = null;
            save(db);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date value) {
        lastModified = value;
    }

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String value) {
        configJson = value;
    }

    public String getPublicationCode() {
        return publicationCode;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Derives the identifier from organization and name, e.g. "acme/weekly". */
    public void setIdentifier() {
        identifier = organization + "/" + name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The URL up to and including its last "/", against which relative feed paths resolve. */
    public String getBaseResourcePath() {
        if (url == null) {
            return "";
        }
        return url.substring(0, url.lastIndexOf('/') + 1);
    }
}
