/*
 * Holds a feed-listed issue with its local install state and answers queries about its pages.
 * Boolean and Integer columns stay nullable in the table, and their getters read NULL as false or
 * 0. The lookups and page queries catch and log exceptions and return null, false or an empty list
 * instead. getPagesForVariation asks Font for the issue's sizes to pick a single font size, and
 * the page queries match on the issue's _id, so an unsaved issue finds no pages.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An issue of the publication as listed by the config feed, plus its local install state
 * (issueState 0 = not downloaded, 1 = downloading/installing, 2 = installed).
 */
public class Issue extends ActiveRecord {

    private static final String TAG = "Issue";

    /**
     * The key for issueForIdentifier and Font.fontSizeForIssue, and the folder name under issues/
     * that baseIssuePath builds.
     */
    @DbColumn
    public String identifier;
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        identifier = value;
    }

    /**
     * Link to the ApplicationConfig row; it may be loaded lazily, which is why getPublicationTitle
     * refreshes it before reading displayName.
     */
    @DbColumn
    public ApplicationConfig config;
    public ApplicationConfig getConfig() {
        return config;
    }

    public void setConfig(ApplicationConfig value) {
        config = value;
    }

    @DbColumn
    public String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    @DbColumn
    public String subtitle;

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    @DbColumn
    public String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    /**
     * getLatestIssue picks the issue by the newest value of this column.
     */
    @DbColumn
    public Date publishedDate;

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date value) {
        publishedDate = value;
    }

    @DbColumn
    public Date lastModified;

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date value) {
        lastModified = value;
    }

    @DbColumn
    public Boolean modified;

    /**
     * A NULL column reads as false; free, multivariant, deleted and autoDownload follow the same
     * rule in their getters.
     */
    public boolean isModified() {
        return modified != null && modified;
    }

    public void setModified(boolean value) {
        modified = value;
    }

    @DbColumn
    public Boolean free;

    public boolean isFree() {
        return free != null && free;
    }

    public void setFree(boolean value) {
        free = value;
    }

    @DbColumn
    public PurchaseMethods purchaseMethod;

    /**
     * Not free and not obtained yet: the feed parser marks free issues FREE, BillingManager marks
     * bought ones PAID.
     */
    public boolean needsPurchase() {
        // e.g. free NULL with no purchase method needs purchase, while any stored method,
        // THIRD_PARTY included, counts as obtained, as does free true.
        return !isFree() && purchaseMethod == null;
    }

    public PurchaseMethods getPurchaseMethod() {
        return purchaseMethod;
    }

    public void setPurchaseMethod(PurchaseMethods value) {
        purchaseMethod = value;
    }

    @DbColumn
    public String minAppVersion;

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public void setMinAppVersion(String value) {
        minAppVersion = value;
    }

    @DbColumn
    public String purchaseId;

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String value) {
        purchaseId = value;
    }

    /**
     * Kept as display text and shown unchanged by getDisplayPrice.
     */
    @DbColumn
    public String price;

    public String getPrice() {
        return price;
    }

    public void setPrice(String value) {
        price = value;
    }

    @DbColumn
    public String portraitThumbnailImageUrl;

    public String getPortraitThumbnailImageUrl() {
        return portraitThumbnailImageUrl;
    }

    public void setPortraitThumbnailImageUrl(String value) {
        portraitThumbnailImageUrl = value;
    }

    @DbColumn
    public String landscapeThumbnailImageUrl;

    public String getLandscapeThumbnailImageUrl() {
        return landscapeThumbnailImageUrl;
    }

    public void setLandscapeThumbnailImageUrl(String value) {
        landscapeThumbnailImageUrl = value;
    }

    @DbColumn
    public String portraitPreviewImageUrl;

    public String getPortraitPreviewImageUrl() {
        return portraitPreviewImageUrl;
    }

    public void setPortraitPreviewImageUrl(String value) {
        portraitPreviewImageUrl = value;
    }

    @DbColumn
    public String landscapePreviewImageUrl;

    public String getLandscapePreviewImageUrl() {
        return landscapePreviewImageUrl;
    }

    public void setLandscapePreviewImageUrl(String value) {
        landscapePreviewImageUrl = value;
    }

    @DbColumn
    public String portraitThumbnailImageAssetsPrefix;

    public String getPortraitThumbnailImageAssetsPrefix() {
        return portraitThumbnailImageAssetsPrefix;
    }

    public void setPortraitThumbnailImageAssetsPrefix(String value) {
        portraitThumbnailImageAssetsPrefix = value;
    }

    @DbColumn
    public String landscapeThumbnailImageAssetsPrefix;

    public String getLandscapeThumbnailImageAssetsPrefix() {
        return landscapeThumbnailImageAssetsPrefix;
    }

    public void setLandscapeThumbnailImageAssetsPrefix(String value) {
        landscapeThumbnailImageAssetsPrefix = value;
    }

    @DbColumn
    public String portraitPreviewImageAssetsPrefix;

    public String getPortraitPreviewImageAssetsPrefix() {
        return portraitPreviewImageAssetsPrefix;
    }

    public void setPortraitPreviewImageAssetsPrefix(String value) {
        portraitPreviewImageAssetsPrefix = value;
    }

    @DbColumn
    public String landscapePreviewImageAssetsPrefix;

    public String getLandscapePreviewImageAssetsPrefix() {
        return landscapePreviewImageAssetsPrefix;
    }

    public void setLandscapePreviewImageAssetsPrefix(String value) {
        landscapePreviewImageAssetsPrefix = value;
    }

    @DbColumn
    public String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    @DbColumn
    public Long bundleSize;

    public Long getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(Long value) {
        bundleSize = value;
    }

    @DbColumn
    public Boolean multivariant;

    public boolean isMultivariant() {
        return multivariant != null && multivariant;
    }

    public void setMultivariant(boolean value) {
        multivariant = value;
    }

    /**
     * getLatestIssue skips rows with this set; NULL counts as not deleted, as in isDeleted.
     */
    @DbColumn
    public Boolean deleted;

    public boolean isDeleted() {
        return deleted != null && deleted;
    }

    public void setDeleted(boolean value) {
        deleted = value;
    }

    @DbColumn
    public Boolean autoDownload;

    public boolean isAutoDownload() {
        return autoDownload != null && autoDownload;
    }

    public void setAutoDownload(boolean value) {
        autoDownload = value;
    }

    @DbColumn
    public Integer issueState;

    /**
     * NULL counts as 0, not downloaded.
     */
    public int getIssueState() {
        return (issueState == null) ? 0 : issueState;
    }

    public void setIssueState(int value) {
        issueState = value;
    }

    @DbColumn
    public Date downloadedDate;

    public Date getDownloadedDate() {
        return downloadedDate;
    }

    public void setDownloadedDate(Date value) {
        downloadedDate = value;
    }

    @DbColumn
    public String lastViewedPageId;

    public String getLastViewedPageId() {
        return lastViewedPageId;
    }

    public void setLastViewedPageId(String value) {
        lastViewedPageId = value;
    }

    @DbColumn
    public String direction;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String value) {
        direction = value;
    }

    @DbColumn
    public Integer supportedOrientation;

    public int getSupportedOrientation() {
        // NULL gives 0, which matches neither PageOrientation code, so orientationForCode returns
        // null for it.
        return (supportedOrientation == null) ? 0 : supportedOrientation;
    }

    public void setSupportedOrientation(int value) {
        supportedOrientation = value;
    }

    /** "Free" for free issues, else the stored price or "Buy" when none is known. */
    public String getDisplayPrice() {
        // The FREE method is enough on its own; e.g. free NULL with purchaseMethod FREE gives
        // "Free", while PAID with price "2.99" gives "2.99" and PAID with no price gives "Buy".
        if (isFree() || purchaseMethod == PurchaseMethods.FREE) {
            return "Free";
        }
        return (price != null) ? price : "Buy";
    }

    /** Display name of the issue's publication config, or null. */
    public String getPublicationTitle() {
        if (config == null) {
            return null;
        }
        try {
            // A failed load is only logged, and displayName is then read as it stands, which may
            // be null.
            config.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to load the config of issue " + identifier, ex);
        }
        return config.displayName;
    }

    /** Local folder of the unzipped bundle: &lt;files dir&gt;/issues/&lt;identifier&gt;. */
    public String baseIssuePath(Context context) {
        // The path depends only on the files directory and the identifier, so identifier must be
        // set. DeleteIssueJob.saveNew stores this path as the folder to delete, so changing it
        // moves what gets deleted.
        File issues = new File(AppStudioCore.getInstance().getAppStudioFilesDirectory(null), "issues");
        return new File(issues, identifier).getAbsolutePath();
    }

    /** The issue with this identifier, or null (also on errors, which are logged). */
    public static Issue issueForIdentifier(SQLiteDatabase db, String identifier, boolean refreshIfLazy) {
        // A null identifier returns null without running a query.
        if (identifier == null) {
            return null;
        }
        try {
            // With LIMIT 1 and no ORDER BY, any one of several rows sharing the identifier may be
            // returned.
            return queryFirst(db, Issue.class, "SELECT * FROM Issue WHERE identifier=? LIMIT 1", identifier);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to find issue " + identifier, ex);
            return null;
        }
    }

    /** The not-deleted issue with the newest publishedDate, or null. */
    public static Issue getLatestIssue(SQLiteDatabase db) {
        try {
            // The NULL test keeps rows that never had deleted set; "deleted=0" alone would drop
            // them, because NULL=0 is not true in SQL.
            return queryFirst(db, Issue.class, "SELECT * FROM Issue WHERE deleted IS NULL OR deleted=0 "
                    + "ORDER BY publishedDate DESC LIMIT 1");
        } catch (Exception ex) {
            Log.w(TAG, "Failed to find the latest issue", ex);
            return null;
        }
    }

    /** True when a page of this issue in that orientation has a TOC content as its first content. */
    public boolean hasTOCPages(SQLiteDatabase db, PageOrientation orientation) {
        // An unsaved issue has no pages to match, so the answer is false without a query.
        if (_id == null) {
            return false;
        }
        try {
            // The subquery takes the first PageContent row SQLite returns for each page, and the
            // page counts when that content's type name is TOC. For example, pages whose first
            // contents are a TOC and an article give a count of 1, so the result is true.
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM Page AS p INNER JOIN Content AS c ON c._id="
                    + "(SELECT pc.content FROM PageContent AS pc WHERE pc.page=p._id LIMIT 1) "
                    + "WHERE p.issue=? AND p.orientation=? AND c.contentType=?",
                    new String[] {_id.toString(), "" + orientation.getCode(), ContentType.TOC.name()}) > 0;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to look for TOC pages of issue " + identifier, ex);
            return false;
        }
    }

    /**
     * The issue's pages in that orientation ordered by issuePosition. When the issue comes in
     * several font sizes, only the pages of the size Font picks (as the page adapter does).
     */
    public List<Page> getPagesForVariation(SQLiteDatabase db, PageOrientation orientation) {
        // Without an _id no page can reference the issue, so the list is empty.
        if (_id == null) {
            return new ArrayList<Page>();
        }
        try {
            String sql = "SELECT * FROM Page WHERE issue=? AND orientation=?";
            List<String> args = new ArrayList<String>();
            args.add(_id.toString());
            args.add("" + orientation.getCode());
            // Font looks the issue up by identifier, not _id, so a row with a null identifier gets
            // no sizes and all its pages are returned.
            List<Integer> sizes = Font.fontSizeForIssue(db, identifier);
            // With one size or none, every page of the orientation is returned. With sizes [12,
            // 14, 16], appropriateSizeForIssue takes index 3/2 = 1, size 14, and only those pages
            // stay; [12, 14] also gives 14.
            if (sizes.size() > 1) {
                sql += " AND fontSize=?";
                args.add("" + Font.appropriateSizeForIssue(sizes, identifier));
            }
            // The issuePosition order matches the one Content.getPageForVariation uses to choose
            // its first match.
            return query(db, Page.class, sql + " ORDER BY issuePosition", args.toArray(new String[args.size()]));
        } catch (Exception ex) {
            // Errors give the same empty list as an unsaved issue, so callers cannot tell the two
            // apart.
            Log.w(TAG, "Failed to get the pages of issue " + identifier, ex);
            return new ArrayList<Page>();
        }
    }
}
