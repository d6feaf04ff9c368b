/*
 * Maps one row of the SQLite Page table to an object and back. populateFromCursor reads the
 * columns into fields and turns the next, previous, issue and section foreign keys into lazy stubs
 * that hold only an _id. save writes the fields through one of two statically cached compiled
 * statements, inserting when _id is null and updating otherwise. Lookups join through PageContent
 * to Content and Tag to find a page's content, its tags and its variants for other orientations
 * and font sizes, and cache variant pages and the first content on the instance. Path helpers join
 * file names to the issue's base directory, loading a lazy issue first, and onUpgrade adds columns
 * from later schema versions.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentSize;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Page represents a single page within an Issue.
 * 
 * @see Issue
 *
 */
public class Page extends ActiveRecord
{
	/**
	 * Cached variant pages, keyed by orientation and font size. Entries are added and never removed.
	 */
	private static final String TAG = "Page";
	/**
	 * Keys take the form orientation + "/" + fontSize, built from the orientation's string form. A
	 * lookup that finds nothing is not stored, so it is tried again on the next call.
	 */
	private Map<String, Page> variations = new HashMap<String, Page>();

    /**
     * Set by the first successful lookup in getFirstContent and reused after that; while the page
     * has no linked content it stays null, so the query runs again on each call.
     */
    private Content firstContent;

	/**
	 * Compiled once, against the first database passed to the getters, and then shared by every
	 * Page; later calls reuse it whatever database they pass.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;
	
	public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException, NoSuchFieldException {
		// Passes 0 as the font size, so the cached entry is keyed orientation + "/0".
		return getPageForVariation(db, orientation, 0);
	}

	/**
	 * Finds the page for the given orientation and fontSize through this page's content. Each
	 * orientation and fontSize pair is cached on its own.
	 */
	public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, int fontSize) throws DatabaseException, NoSuchFieldException {
		Page variantPage = variations.get(orientation + "/" + fontSize);

		if (variantPage == null) {
			// A page that was never saved or loaded has no _id, so the row returned by selectOne
			// is used instead; if that returns null, no query runs and null is returned without
			// caching.
			Long pageId = this._id;

			if (pageId == null) {
				Page maybe = (Page) selectOne(db);

				if (maybe != null) {
					pageId = maybe._id;
				}
			}

			if (pageId != null) {
				// Lists every Content linked to this page, together with the linking row's
				// pageOfContent, so the variant can be looked up as the same page number within
				// the same content.
				Cursor cursor = db.rawQuery("SELECT c.*, pc.pageOfContent FROM Content AS c INNER JOIN PageContent AS pc ON pc.content=c._id " +
						"WHERE pc.page=?",
						new String[] {pageId.toString()});

				try {
					// Stops at the first content that yields a variant; when a page belongs to
					// several contents, the order of the returned rows decides which one is used.
					while (cursor.moveToNext() && variantPage == null) {
						Content content = new Content();
						content.populateFromCursor(db, cursor);

                        // Content pages without a page number count as the first page
                        int columnIndex = cursor.getColumnIndex("pageOfContent");
                        Integer pageOfContent;
                        if(!cursor.isNull(columnIndex)) {
                            pageOfContent = cursor.getInt(columnIndex);
                        } else {
                            pageOfContent = 1;
                        }

						// Content resolves the page at this position for the wanted orientation
						// and font size; a null result moves on to the next content row.
						variantPage = content.getPageForVariation(db, orientation, pageOfContent, fontSize);
					}
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			
			if (variantPage != null) {
				variations.put(orientation + "/" + fontSize, variantPage);
			}
		}

		return variantPage;
	}
	
	public String getPagePath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
	{
		return getPagePath(context, db, getIssue());
	}
	
	public String getPagePath(Context context, SQLiteDatabase db, Issue issue) throws DatabaseException, NoSuchFieldException
	{		
		// A lazy issue holds only its _id, so it is loaded before baseIssuePath is asked for. The
		// issue must not be null.
		if (issue.isLazy()) {
			issue.refresh(db);
		}
				
		// Joins the issue's base directory to the page's fileUrl: for example, base /x/issue and
		// fileUrl pages/1.html give /x/issue/pages/1.html.
		String filePath = issue.baseIssuePath(context) + File.separator + getFileUrl();
		
		return filePath;
	}
	
	public String resolveRelativePath(String resource, Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
	{		
		String path = getPagePath(context, db);
		// Resolves resource against the directory that holds the page file: with page path
		// /x/issue/pages/1.html and resource img/a.png the result is /x/issue/pages/img/a.png.
		// Segments such as .. are kept as they are, not normalised.
		path = new File(path).getParentFile().getAbsolutePath() + File.separator + resource;
		
		return path;
	}
	
	public String getThumbnailPath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
	{
		// Uses the same load-then-join steps as getPagePath, but with thumbnailImageUrl and always
		// with this page's own issue, which must not be null.
		if (getIssue().isLazy()) {
			getIssue().refresh(db);
		}
				
		String filePath = getIssue().baseIssuePath(context) + File.separator + getThumbnailImageUrl();
		
		return filePath;
	}
	
	public String getPreviewPath(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
	{
		// Uses the same load-then-join steps as getThumbnailPath, with previewImageUrl.
		if (getIssue().isLazy()) {
			getIssue().refresh(db);
		}
				
		String filePath = getIssue().baseIssuePath(context) + File.separator + getPreviewImageUrl();
		
		return filePath;
	}
	
	@DbColumn
	public String identifier;
	public String getIdentifier()
	{
		return identifier;
	}
	public void setIdentifier(String value)
	{
		identifier = value;
	}
	
	@DbColumn
	public String pageAbstract;
	public String getPageAbstract()
	{
		return pageAbstract;
	}
	public void setPageAbstract(String value)
	{
		pageAbstract = value;
	}

	@DbColumn
	public String fileUrl;
	public String getFileUrl()
	{
		return fileUrl;
	}
	public void setFileUrl(String value)
	{
		fileUrl = value;
	}

	@DbColumn
	public Integer fontSize;
	public Integer getFontSize()
	{
		return fontSize;
	}
	public void setFontSize(Integer value)
	{
		fontSize = value;
	}
    
    @DbColumn
	public Integer width;
    public Integer getWidth()
    {
        return width;
    }
    public void setWidth(Integer value)
    {
        width = value;
    }
    
    @DbColumn
    public Integer height;
    public Integer getHeight()
    {
        return height;
    }

    public void setHeight(Integer height) {
		this.height = height;
	}

    @DbColumn
    public Boolean paged;
    public Boolean getPaged() {
        return paged;
    }
    public void setPaged(boolean value)
    {
        paged = value;
    }

    @DbColumn
    public Boolean responsive;

    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }

    public Boolean isResponsive() {
        // A null value, meaning the column was never set or was stored as NULL, reads as false.
        if(responsive == null) {
            return false;
        } else {
            return responsive;
        }
    }

	@DbColumn
	public Integer issuePosition;
	public Integer getIssuePosition()
	{
		return issuePosition;
	}
	public void setIssuePosition(Integer value)
	{
		issuePosition = value;
	}

	@DbColumn
	public Integer orientation;
	public PageOrientation getOrientation()
	{
		// The orientation is stored as its numeric code, and PageOrientation maps the code back to
		// a value.
		return PageOrientation.orientationForCode(orientation);
	}
	public void setOrientation(PageOrientation value)
	{
		orientation = value.getCode();
	}
	
	@DbColumn
	public String thumbnailImageUrl;
	public String getThumbnailImageUrl()
	{
		return thumbnailImageUrl;
	}
	public void setThumbnailImageUrl(String value)
	{
		thumbnailImageUrl = value;
	}

	@DbColumn
	public String previewImageUrl;
	public String getPreviewImageUrl()
	{
		return previewImageUrl;
	}
	public void setPreviewImageUrl(String value)
	{
		previewImageUrl = value;
	}

	@DbColumn(cascadeSetNull=true)	
	public Page next;
	public Page getNext()
	{
		return next;
	}
	public void setNext(Page value)
	{
		next = value;
	}
	/**
	 * Links only a page with the same font size and orientation, so a chain of next links stays
	 * within one variant; a null or non-matching value leaves next unchanged.
	 */
	public void setNextIfMatchingVariant(Page value)
	{
		if (isMatchingVariant(value)) {
			next = value;
		}
	}

	@DbColumn(cascadeSetNull=true)
	public Page previous;
	public Page getPrevious()
	{
		return previous;
	}
	public void setPrevious(Page value)
	{
		previous = value;
	}
	public void setPreviousIfMatchingVariant(Page value)
	{
		if (isMatchingVariant(value)) {
			setPrevious(value);
		}
	}

	public String getFirstContentTitle(SQLiteDatabase db) {
		Content firstContent = getFirstContent(db);
		return firstContent != null ? firstContent.getTitle() : null;
	}
			
	public Content getFirstContent(SQLiteDatabase db)
	{
        // Queried only until content is found; after that, later calls return the cached object
        // without touching the database.
        if(firstContent == null) {
            Cursor cursor = null;
            try {
                // Failures from the refresh or the query are logged and give null rather than an
                // exception. LIMIT 1 with no ordering takes whichever linked content SQLite
                // returns first.
                refreshIfLazy(db);
                cursor = db.rawQuery("SELECT c.* FROM Content AS c INNER JOIN PageContent AS pc ON pc.content=c._id " +
                        "WHERE pc.page=? LIMIT 1",
                        new String[]{_id.toString()});
                if (cursor.moveToFirst()) {
                    firstContent = new Content();
                    firstContent.populateFromCursor(db, cursor);
                }
            } catch (DatabaseException | NoSuchFieldException e) {
                Log.w(TAG, "Failed to get page content", e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return firstContent;
	}
	
	public List<Tag> getPageTags(SQLiteDatabase db)
	{
		List<Tag> result = new ArrayList<Tag>();
		
		Cursor cursor = null;
		try {
			refreshIfLazy(db);
			// Tags reach a page through its contents, going from Tag through ContentTags to
			// PageContent. A tag shared by two contents of the page appears twice, because there
			// is no DISTINCT.
			cursor = db.rawQuery("SELECT tag.* FROM Tag AS tag " +
			"INNER JOIN ContentTags AS ct ON ct.tag=tag._id " +
			" INNER JOIN PageContent as pc ON pc.content=ct.content " +
			"WHERE pc.page=?",
			new String[] {_id.toString()});
			
			while (cursor.moveToNext()) {
				Tag tag = new Tag();
				tag.populateFromCursor(db, cursor);
								
				result.add(tag);
			}
		} catch (DatabaseException ex) {
			Log.w(TAG, "Failed to get page tag ", ex);
		} catch (NoSuchFieldException ex) {
			Log.w(TAG, "Failed to get page tag ", ex);
		}
		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	public boolean isMatchingVariant(Page value)
	{
		// Two pages match when both font size and orientation are equal, where null matches only
		// null. For example, fontSize 2 with orientation 1 matches 2 with 1, but not 2 with null.
		// A null page never matches.
		if (value == null) {
			return false;
		}
		
		boolean result = false;
		
		if (fontSize == null) {
			result = (value.fontSize == null);
		} else {
			result = fontSize.equals(value.fontSize);
		}
		
		if (result) {
			if (orientation == null) {
				result = (value.orientation == null);
			} else {
				result = orientation.equals(value.orientation);
			}
		}
		
		return result;
	}

	@DbColumn
	public Issue issue;
	public Issue getIssue()
	{
		return issue;
	}
	public void setIssue(Issue value)
	{
		issue = value;
	}
	
	@DbColumn
	public Section section;
	public Section getSection()
	{
		return section;
	}
	public void setSection(Section value)
	{
		section = value;
	}
    
	public static Page pageForIdentifier(SQLiteDatabase db, String identifier, boolean refreshIfLazy)
	{
        return pageForIdentifier(db, identifier);
    }

	public static Page pageForIdentifier(SQLiteDatabase db, String identifier)
	{
		// A null identifier returns null without a query. When no row is found, or any Throwable
		// is caught and logged, the result is also null.
		if (identifier == null) {
			return null;
		}

		Page page = null;
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT * FROM Page WHERE identifier=? LIMIT 1",
					new String[] {identifier});

			if (cursor.moveToFirst()) {
				page = new Page();
				page.populateFromCursor(db, cursor);
			}
		} catch (Throwable ex) {
			Log.w(TAG, "Error trying to find a page with identifier " + identifier, ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return page;
	}

	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue)
	{
		// Returns an open cursor that the caller must close; the issue must already have an _id.
		Cursor cursor = db.rawQuery("SELECT * FROM Page WHERE issue=?",
				new String[] {issue._id.toString()});

		return cursor;
	}

	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation orientation)
	{
		// The orientation is compared by its numeric code, bound as a string.
		Cursor cursor = db.rawQuery("SELECT * FROM Page WHERE issue=? AND orientation=?",
				new String[] {issue._id.toString(), "" + orientation.getCode()});

		return cursor;
	}
    
    public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation orientation, int fontSize)
	{
		Cursor cursor = db.rawQuery("SELECT * FROM Page WHERE issue=? AND orientation=? AND fontSize=?",
				new String[] {issue._id.toString(), "" + orientation.getCode(), "" + fontSize});

		return cursor;
	}

	public static boolean isAndroidContent(SQLiteDatabase db, Issue issue, PageOrientation orientation) {
		boolean result = false;
		Cursor cursor = null;

		try {
			// Only the first matching row is checked. A stored width of 0 counts as Android
			// content, any other width is judged by ContentSize, and no row or a caught error
			// gives false.
			cursor = db.rawQuery("SELECT width FROM Page WHERE issue=? AND orientation=? LIMIT 1",
					new String[] {issue._id.toString(), "" + orientation.getCode()});

			if (cursor.moveToFirst()) {
				int width = cursor.getInt(0);
				
				result = (width == 0) ? true : ContentSize.isAndroidContent(width);
			}
		} catch (Throwable ex) {
			Log.w(TAG, "Error trying to find a page width " + issue.identifier, ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return result;
	}
	
    @Override
	public Long save(SQLiteDatabase db) throws DatabaseException
	{
		// An unsaved record (null _id) is inserted and gets the new row id; a saved one is updated
		// in place. Bind positions 1 to 17 must follow the column lists in getInsertStatement and
		// getUpdateStatement, and the update's WHERE _id takes position 18.
		SQLiteStatement stmt = (this._id == null) ? getInsertStatement(db) : getUpdateStatement(db);

		// The statement is shared, so clearing it makes any parameter left unbound below NULL
		// instead of a value from the previous save.
		stmt.clearBindings();
		DbHelper.bindString(stmt, 1, identifier);
		DbHelper.bindString(stmt, 2, pageAbstract);
		DbHelper.bindString(stmt, 3, fileUrl);
		DbHelper.bindInteger(stmt, 4, fontSize);
        DbHelper.bindInteger(stmt, 5, width);
		DbHelper.bindInteger(stmt, 6, issuePosition);
		DbHelper.bindInteger(stmt, 7, orientation);
		DbHelper.bindString(stmt, 8, thumbnailImageUrl);

		DbHelper.bindActiveRecord(stmt, 9, next);
		DbHelper.bindActiveRecord(stmt, 10, previous);
		DbHelper.bindActiveRecord(stmt, 11, issue);
		DbHelper.bindActiveRecord(stmt, 12, section);
		DbHelper.bindString(stmt, 13, stateData);
        DbHelper.bindInteger(stmt, 14, height);
        DbHelper.bindBoolean(stmt, 15, paged);
        DbHelper.bindBoolean(stmt, 16, responsive);
        DbHelper.bindString(stmt, 17, previewImageUrl);

		if (this._id != null) {
			DbHelper.bindLong(stmt, 18, this._id);
			stmt.execute();
		} else {
			// executeInsert returns the new row id, which becomes this page's _id.
			this._id = stmt.executeInsert();
		}

		return this._id;
	}	

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
	{
		_id = DbHelper.longFromCursor(cursor, "_id");

		identifier = DbHelper.stringFromCursor(cursor, "identifier");
		pageAbstract = DbHelper.stringFromCursor(cursor, "pageAbstract");
		fileUrl = DbHelper.stringFromCursor(cursor, "fileUrl");
		fontSize = DbHelper.integerFromCursor(cursor, "fontSize");
        width = DbHelper.integerFromCursor(cursor, "width");
		issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
		orientation = DbHelper.integerFromCursor(cursor, "orientation");
		thumbnailImageUrl = DbHelper.stringFromCursor(cursor, "thumbnailImageUrl");
        previewImageUrl = DbHelper.stringFromCursor(cursor, "previewImageUrl");
        height = DbHelper.integerFromCursor(cursor, "height");
        paged = DbHelper.booleanFromCursor(cursor, "paged");
        responsive = DbHelper.booleanFromCursor(cursor, "responsive");
		
		// Each foreign key becomes a stub holding only the _id and marked lazy; its other fields
		// stay empty until it is refreshed, which is why the path helpers load the issue first.
		Long sub = DbHelper.longFromCursor(cursor, "next");
		if (sub != null) {
			next = new Page();
			next._id = sub;
			next.setLazy(true);
		}
		
		sub = DbHelper.longFromCursor(cursor, "previous");
		if (sub != null) {
			previous = new Page();
			previous._id = sub;
			previous.setLazy(true);
		}
		
		sub = DbHelper.longFromCursor(cursor, "issue");
		if (sub != null) {
			issue = new Issue();
			issue._id = sub;
			issue.setLazy(true);
		}
		
		sub = DbHelper.longFromCursor(cursor, "section");
		if (sub != null) {
			section = new Section();
			section._id = sub;
			section.setLazy(true);
		}

		stateData = DbHelper.stringFromCursor(cursor, "stateData");
		
		handleOneToManyRelationships(db);
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
	{
		// Compiled on first use and kept in a static field for every later save.
		if (insertStatement == null) {
			insertStatement = db.compileStatement("INSERT INTO Page (identifier, pageAbstract, fileUrl, fontSize, width, issuePosition, orientation, thumbnailImageUrl, " +
			"next, previous, issue, section, stateData, height, paged, responsive, previewImageUrl) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}
		
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
	{
		if (updateStatement == null) {
			updateStatement = db.compileStatement("UPDATE Page SET identifier=?, pageAbstract=?, fileUrl=?, fontSize=?, width=?, issuePosition=?, orientation=?, thumbnailImageUrl=?, " +
			"next=?, previous=?, issue=?, section=?, stateData=?, height=?, paged=?, responsive=?, previewImageUrl=? WHERE _id=?");
		}
		
		return updateStatement;
	}

	/**
	 * Compares identifiers only. Anything that is not a Page is not equal.
	 */
	@Override
	public boolean equals(Object that)
	{
		if (!(that instanceof Page)) {
			return false;
		}
		String thatIdentifier = ((Page)that).getIdentifier();
		
		// Objects.equals makes two pages with null identifiers equal, which agrees with hashCode
		// giving 0 for a null identifier.
		return Objects.equals(identifier, thatIdentifier);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(identifier);
	}
	
	@DbColumn
	public String stateData;

	public void saveState(String value) {
		// Writes through the app-wide writable database, not a caller's. It saves every field of
		// the page, not only stateData. Failures are logged and swallowed, so the new value stays
		// in memory even when the write fails.
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

		stateData = value;
		try {
			this.save(db);
		} catch (Throwable ex) {
			Log.w(TAG, "Failed to save page state", ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Each step runs only when the stored version is below the version that added the column.
		// For example, upgrading from 20 adds accelerated, width, height, paged, responsive and
		// previewImageUrl, in that order.
		super.onUpgrade(db, oldVersion, newVersion);

		if (oldVersion < 16) {
			db.execSQL("ALTER TABLE Page ADD COLUMN stateData STRING");
		}
        
        if(oldVersion < 21) {
            db.execSQL("ALTER TABLE Page ADD COLUMN accelerated INTEGER");
        }

        if(oldVersion < 25) {
            db.execSQL("ALTER TABLE Page ADD COLUMN width INTEGER");
        }

        if(oldVersion < 28) {
            db.execSQL("ALTER TABLE Page ADD COLUMN height INTEGER");
            db.execSQL("ALTER TABLE Page ADD COLUMN paged Boolean");
        }

        if(oldVersion < 29) {
            db.execSQL("ALTER TABLE Page ADD COLUMN responsive Boolean");
        }

        if(oldVersion < 31) {
            // Only this step accepts a column that already exists: an SQLException whose message
            // contains duplicate column name is ignored, and any other is rethrown.
            try {
                db.execSQL("ALTER TABLE Page ADD COLUMN previewImageUrl String");
            } catch (SQLException ex) {
                if (!ex.getMessage().contains("duplicate column name")) {
                    throw ex;
                }
            }
        }
	}

}
