/*
 * Maps a PageContent row, which links a page to a content and records which page of that content
 * it is, using the same pattern as Page. populateFromCursor turns the page and content foreign
 * keys into lazy stubs that hold only an _id. save binds the fields into a statically cached
 * insert or update statement, chosen by whether _id is null. getPageContentForIssueInOrientation
 * reads every link whose page belongs to a given issue and orientation.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PageContent extends ActiveRecord
{
	private static final String TAG = "PageContent";
	
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;
	
	@DbColumn
	public Integer pageOfContent;
	public Integer getPageOfContent()
	{
		return pageOfContent;
	}
	public void setPageOfContent(Integer value)
	{
		pageOfContent = value;
	}
	
	@DbColumn(cascadeDelete=true)
	public Page page;
	public Page getPage()
	{
		return page;
	}
	public void setPage(Page value)
	{
		page = value;
	}
	
	@DbColumn(cascadeDelete=true)
	public Content content;
	public Content getContent()
	{
		return content;
	}
	public void setContent(Content value)
	{
		content = value;
	}

    @Override
	public Long save(SQLiteDatabase db) throws DatabaseException
	{
		// Parameters 1 to 3 follow the column order of both statements; on an update, _id fills
		// the fourth placeholder, in the WHERE clause.
		SQLiteStatement stmt = (this._id == null) ? getInsertStatement(db) : getUpdateStatement(db);
		stmt.clearBindings();

		DbHelper.bindInteger(stmt, 1, pageOfContent);
		DbHelper.bindActiveRecord(stmt, 2, page);
		DbHelper.bindActiveRecord(stmt, 3, content);

		if (this._id != null) {
			DbHelper.bindLong(stmt, 4, this._id);
			stmt.execute();
		} else {
			this._id = stmt.executeInsert();
		}

		return this._id;
	}	

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
	{
		_id = DbHelper.longFromCursor(cursor, "_id");
		pageOfContent = DbHelper.integerFromCursor(cursor, "pageOfContent");
		
		Long sub = DbHelper.longFromCursor(cursor, "page");
		if (sub != null) {
			page = new Page();
			page._id = sub;
			page.setLazy(true);
		}
		
		sub = DbHelper.longFromCursor(cursor, "content");
		if (sub != null) {
			content = new Content();
			content._id = sub;
			content.setLazy(true);
		}
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
	{
		if (insertStatement == null) {
			insertStatement = db.compileStatement("INSERT INTO PageContent (pageOfContent, page, content) VALUES (?,?,?)");
		}
		
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
	{
		if (updateStatement == null) {
			updateStatement = db.compileStatement("UPDATE PageContent SET pageOfContent=?, page=?, content=? WHERE _id=?");
		}
		
		return updateStatement;
	}

	public static List<PageContent> getPageContentForIssueInOrientation(Issue issue, PageOrientation orientation)
	{
		// Uses the app-wide readable database rather than one passed in. Errors are logged and
		// give the links gathered so far, possibly none.
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		List<PageContent> result = new ArrayList<PageContent>();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("SELECT * FROM PageContent WHERE content IS NOT NULL", null);
			Log.e(TAG, "PC COUNT:" + cursor.getCount());
			cursor.close();
			// Selects only PageContent columns, so each result's page and content are lazy stubs,
			// and rows come back in whatever order SQLite returns them.
			cursor = db.rawQuery("SELECT pc.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id WHERE " +
					"p.issue=? AND p.orientation=?",
				new String[] {"" + issue._id, "" + orientation.getCode()});

			while (cursor.moveToNext()) {
				PageContent pageContent = new PageContent();

				pageContent.populateFromCursor(db, cursor);

				result.add(pageContent);
			}
		} catch (Throwable ex) {
			Log.w(TAG, "Failed to get Content list", ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return result;
	}
}
