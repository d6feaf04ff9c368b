package com.bririlin.appstudio.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A note the user wrote on a page; name is the page's title. Removed with its issue.
 */
public class UserNote extends ActiveRecord {

    private static final String TAG = "UserNote";

    @DbColumn(cascadeDelete=true)
    public Issue issue;

    @DbColumn
    public String pageIdentifier;

    @DbColumn
    public String name;

    @DbColumn
    public String noteText;

    @DbColumn
    public Date updatedDate;

    /** Selection state of the notes list; not stored. */
    public boolean isSelected;

    /** Stores a new note on the page and returns it (unsaved if the insert failed, which is logged). */
    public static UserNote addUserNote(SQLiteDatabase db, Page page, String name, String noteText) {
        UserNote note = new UserNote();
        note.issue = page.getIssue();
        note.pageIdentifier = page.getIdentifier();
        note.name = name;
        note.noteText = noteText;
        note.updatedDate = new Date();
        try {
            note.save(db);
        } catch (DatabaseException ex) {
            Log.w(TAG, "Failed to add a note to page " + note.pageIdentifier, ex);
        }
        return note;
    }

    /** Deletes the note and its tag links; failures are logged. */
    public void deleteUserNote(SQLiteDatabase db) {
        try {
            delete(db);
        } catch (DatabaseException ex) {
            Log.w(TAG, "Failed to delete note " + _id, ex);
        }
    }

    /** Tags of this note by name; empty when unsaved or on errors. */
    public List<UserTag> getUserTags(SQLiteDatabase db) {
        if (_id == null) {
            return new ArrayList<UserTag>();
        }
        try {
            return query(db, UserTag.class, "SELECT t.* FROM UserTag AS t INNER JOIN UserNoteTag AS nt ON nt.tag=t._id "
                    + "WHERE nt.note=? ORDER BY t.name COLLATE NOCASE", _id.toString());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the tags of note " + _id, ex);
            return new ArrayList<UserTag>();
        }
    }

    /** Links the tag to this note unless it already is; both must be saved. */
    public void addTag(SQLiteDatabase db, UserTag tag) {
        if (_id == null || tag == null || tag._id == null) {
            return;
        }
        try {
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM UserNoteTag WHERE note=? AND tag=?",
                    new String[] {_id.toString(), tag._id.toString()}) == 0) {
                UserNoteTag link = new UserNoteTag();
                link.note = this;
                link.tag = tag;
                link.save(db);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to tag note " + _id, ex);
        }
    }

    public void removeTag(SQLiteDatabase db, UserTag tag) {
        if (_id == null || tag == null || tag._id == null) {
            return;
        }
        try {
            db.delete("UserNoteTag", "note=? AND tag=?", new String[] {_id.toString(), tag._id.toString()});
        } catch (Exception ex) {
            Log.w(TAG, "Failed to untag note " + _id, ex);
        }
    }
}
