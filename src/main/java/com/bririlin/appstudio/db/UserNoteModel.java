package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;
import com.selvevio.android.db.ActiveRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The notes of one page, as the notes list shows them grouped.
 */
public class UserNoteModel {

    private static final String TAG = "UserNoteModel";

    private final List<UserNote> userNoteList = new ArrayList<UserNote>();

    /** The live list of notes; changes to it change the model. */
    public List<UserNote> getUserNoteList() {
        return userNoteList;
    }

    /**
     * All notes grouped by issue and page, newest first by the newest note of each page; empty on
     * errors.
     */
    public static List<UserNoteModel> getAllNoteModels(SQLiteDatabase db) {
        Map<String, UserNoteModel> models = new LinkedHashMap<String, UserNoteModel>();
        try {
            for (UserNote note : ActiveRecord.query(db, UserNote.class, "SELECT * FROM UserNote ORDER BY updatedDate DESC, _id DESC")) {
                String key = ((note.issue == null) ? "" : note.issue._id) + "/" + note.pageIdentifier;
                UserNoteModel model = models.get(key);
                if (model == null) {
                    model = new UserNoteModel();
                    models.put(key, model);
                }
                model.userNoteList.add(note);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to read the notes", ex);
        }
        return new ArrayList<UserNoteModel>(models.values());
    }
}
