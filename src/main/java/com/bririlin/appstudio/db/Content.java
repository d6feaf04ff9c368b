package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * An article (or TOC, advert, cover) of an issue, shown on one or more pages linked through
 * PageContent. Contents of different orientations or font sizes share the identifier.
 */
public class Content extends ActiveRecord {

    @DbColumn
    public String identifier;
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String value) {
        identifier = value;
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
    public String socialComment;
    public String getSocialComment() {
        return socialComment;
    }

    public void setSocialComment(String value) {
        socialComment = value;
    }

    /** Name of the ContentType. */
    @DbColumn
    public String contentType;
    public ContentType getContentType() {
        try {
            return (contentType == null) ? null : ContentType.valueOf(contentType);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public void setContentType(ContentType value) {
        contentType = (value == null) ? null : value.name();
    }

    /** The issue of this content; as a lookup filter, null means any issue. */
    @DbColumn
    public Issue issue;
    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue value) {
        issue = value;
    }

    /**
     * The page showing page pageOfContent (NULL counts as 1) of this content, matched by
     * identifier (by _id when it has none), in that orientation and font size (0 = any). The
     * search stays in this content's issue: the issue field when set, else the issue of the pages
     * this row is linked to. Null when none.
     */
    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer pageOfContent, int fontSize) throws DatabaseException, NoSuchFieldException {
        StringBuilder sql = new StringBuilder("SELECT p.* FROM Page AS p INNER JOIN PageContent AS pc ON pc.page=p._id "
                + "INNER JOIN Content AS c ON c._id=pc.content WHERE p.orientation=? AND IFNULL(pc.pageOfContent, 1)=CAST(? AS INTEGER)");
        List<String> args = new ArrayList<String>();
        args.add("" + orientation.getCode());
        args.add("" + ((pageOfContent == null) ? 1 : pageOfContent));
        if (identifier != null) {
            sql.append(" AND c.identifier=?");
            args.add(identifier);
        } else if (_id != null) {
            sql.append(" AND c._id=?");
            args.add(_id.toString());
        } else {
            return null;
        }
        if (issue != null && issue._id != null) {
            sql.append(" AND p.issue=?");
            args.add(issue._id.toString());
        } else if (_id != null) {
            sql.append(" AND p.issue IN (SELECT p2.issue FROM Page AS p2 INNER JOIN PageContent AS pc2 "
                    + "ON pc2.page=p2._id WHERE pc2.content=?)");
            args.add(_id.toString());
        }
        if (fontSize != 0) {
            sql.append(" AND p.fontSize=?");
            args.add("" + fontSize);
        }
        sql.append(" ORDER BY p.issuePosition LIMIT 1");
        return queryFirst(db, Page.class, sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Page number variationOrder (1-based) of the content with this identifier in that
     * orientation, within the issue set by setIssue or any issue when none; null when none.
     */
    public Page getPageForVariationOnMatchingContent(SQLiteDatabase db, PageOrientation orientation, int variationOrder) throws DatabaseException, NoSuchFieldException {
        return getPageForVariation(db, orientation, variationOrder, 0);
    }
}
