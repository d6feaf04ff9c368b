/*
 * Backs a list of note groups, one row per UserNoteModel with one or more UserNote entries, and
 * supports two ways of choosing notes. A plain tap selects one note and reports it to the
 * note-selected listener. A long press, when not in edit mode, starts a contextual action mode in
 * which taps toggle notes; its menu shares, deletes or selects all, and ending it clears every
 * selection. Selection is kept both in each note's isSelected flag, which getView reads to color
 * rows, and in mSelectedNotes, which the title, sharing and deletion use, so every method updates
 * both. The four listener setters must be called before rows are used, because the callbacks call
 * those listeners directly.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.activities.TabletNotesFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserNoteModel;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;
import com.bririlin.appstudio.util.OnCABModeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabletNoteAdapter extends ArrayAdapter<UserNoteModel> {
    /**
     * The groups that getCount and getView read; after refreshDataSet this is the list passed
     * there.
     */
    private List<UserNoteModel> mNoteModels;
    private TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;
    private SQLiteDatabase db;
    /**
     * Notes currently chosen; its size becomes the action-mode title, and when it reaches zero the
     * action mode is finished.
     */
    private List<UserNote> mSelectedNotes;
    private OnCABModeListener mCABModeListener;
    private OnNotesDeleteListener mNotesDeleteListener;
    private TabletNotesFragment.OnNoteSelectedListener mNoteSelectedListener;
    /**
     * The note from the last plain tap, which deleteSingleNote deletes and then replaces with its
     * chosen neighbour.
     */
    private UserNote curSelectedNote;
    /**
     * Set when the action mode starts and cleared by clearSelectedNotes; it decides whether a tap
     * toggles a note and whether delete removes every flagged note or only curSelectedNote.
     */
    private boolean isInCABMode;
    /**
     * Non-null while the action mode runs, so the first toggled note starts it only once.
     */
    private ActionMode mActionMode;
    protected View.OnClickListener articleClickListener;
    private ActionMode.Callback mActionModeCallback;
    private int resourceId;
    /**
     * While true, a long press is ignored and no multi-select can start.
     */
    private boolean mIsInEditMode;
    /**
     * Group index of curSelectedNote, kept in step with it by handleItemClicked and
     * deleteSingleNote.
     */
    private int mPosition;
    public static final String TAG = "TabletNoteAdapter";

    public TabletNoteAdapter(Context context, int textViewResourceId, List<UserNoteModel> objects, boolean isEditMode) {
        super(context, textViewResourceId, objects);
        mSelectedNotes = new ArrayList<UserNote>();
        // One readable database handle is used for loading issues and for deleting notes.
        db = AppStudioCore.getInstance().getReadableDatabase();
        mIsInEditMode = false;

        articleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any multi-select before the article is opened.
                closeActionMode();
                UserNote userNote = (UserNote) v.getTag();
                Issue issue = userNote.issue;
                try {
                    // Loads the issue's fields before its state is read; if loading fails, the
                    // error is only logged and the tap does nothing.
                    issue.refreshIfLazy(db);
                    // 2 = issue downloaded
                    if (issue.getIssueState() != 2) {
                        NoteHelper.showDownloadConfirmDialog(getContext(), issue);
                    } else {
                        // The note's page is stored as the last viewed page, so the viewer that
                        // opens next starts on it.
                        NoteHelper.saveNoteAsLastViewedPageId(issue, userNote.pageIdentifier);
                        // The cast requires the adapter to be built with an Activity context.
                        NoteHelper.openPageViewActivity((Activity)getContext(), issue.getIdentifier());
                    }
                } catch (DatabaseException e) {
                    Log.e(TAG, "articleClickListener error " + e);
                } catch (NoSuchFieldException e) {
                    Log.e(TAG, "articleClickListener error " + e);
                }
            }
        };

        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // inflate menu
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.tablet_note_menu, menu);
                ThemeManager.clearMenuItemColorFilter(menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                setCABTitle();
                // Returns false because only the title changes here, not the menu.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_note_share) {
                    handleShareNotes();
                } else if (id == R.id.menu_note_delete) {  // delete
                    showDeleteConfirmDialog();
                } else if (id == R.id.menu_note_select_all) {
                    selectAllNotes();
                }
                // Returns true for every item, including ids not handled above.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears every flag and the list and nulls mActionMode, so the next long press
                // starts a fresh action mode.
                clearSelectedNotes();
                mActionMode = null;
                mCABModeListener.finishCABMode();
            }
        };
        resourceId = textViewResourceId;
        mNoteModels = objects;
        mIsInEditMode = isEditMode;
    }

    public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener onRefreshViewListener) {
        refreshViewListener = onRefreshViewListener;
    }

    public void setNoteSelectedListener(TabletNotesFragment.OnNoteSelectedListener onNoteSelectedListener) {
        mNoteSelectedListener = onNoteSelectedListener;
    }

    public void setOnNotesDeleteListener(OnNotesDeleteListener onNotesDeleteListener) {
        mNotesDeleteListener = onNotesDeleteListener;
    }

    public void setCABModeListener(OnCABModeListener listener) {
        mCABModeListener = listener;
    }

    public interface OnNotesDeleteListener {
        void notifyNoteIsDeleted(UserNote nextSelected);
    }

    @Override
    public int getCount() {
        // Counts mNoteModels, which refreshDataSet replaces.
        return mNoteModels.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View noteRowView;
        ViewHolder viewHolder;
        // Only the outer row is recycled; the inner note rows are rebuilt on every bind below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            noteRowView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

            viewHolder.noteContainer = (LinearLayout) noteRowView.findViewById(R.id.note_container);
            viewHolder.noteTitle = (TextView) noteRowView.findViewById(R.id.note_page_title);
            viewHolder.viewArticle = (TextView) noteRowView.findViewById(R.id.view_article_action);

            noteRowView.setTag(viewHolder);
        } else {
            noteRowView = convertView;
            viewHolder = (ViewHolder) noteRowView.getTag();
        }

        UserNoteModel userNoteModel = mNoteModels.get(position);
        // The row's title comes from the group's first note, which both delete methods rely on by
        // removing groups that become empty.
        UserNote userNote = userNoteModel.getUserNoteList().get(0);
        viewHolder.noteTitle.setText(userNote.name);

        // The article link carries the first note, and articleClickListener reads its issue and
        // page from this tag.
        viewHolder.viewArticle.setTag(userNote);
        viewHolder.viewArticle.setOnClickListener(articleClickListener);

        // A recycled row may still hold another group's note rows, so they are removed before new
        // ones are added.
        viewHolder.noteContainer.removeAllViews();

        for (UserNote note : userNoteModel.getUserNoteList()) {
            final View rowView = LayoutInflater.from(getContext()).inflate(R.layout.note_item_row, parent, false);

            TextView noteDate = (TextView) rowView.findViewById(R.id.note_date);
            TextView noteMessage = (TextView) rowView.findViewById(R.id.note_message);

            // Shows day, full month name and four-digit year.
            noteDate.setText(dateFormat.format(note.updatedDate));
            noteMessage.setText(note.noteText);

            rowView.setTag(note);
            viewHolder.noteContainer.addView(rowView);
            // Colors follow isSelected, so a selection survives every notifyDataSetChanged
            // rebuild.
            if (note.isSelected) {
                rowView.setBackgroundColor(ThemeManager.getColorInt(9));
                noteDate.setTextColor(ThemeManager.getColorInt(8));
                noteMessage.setTextColor(ThemeManager.getColorInt(8));
            } else {
                rowView.setBackgroundColor(ThemeManager.getColorInt(8));
                noteDate.setTextColor(ThemeManager.getColorInt(4));
                noteMessage.setTextColor(ThemeManager.getColorInt(4));
            }
            // apply listener
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning false leaves the long press unhandled, so no selection starts in
                    // edit mode.
                    if (mIsInEditMode) {
                        return false;
                    }
                    UserNote userNote = (UserNote) view.getTag();
                    handleItemsSelected(userNote, rowView);
                    return true;
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserNote userNote = (UserNote) view.getTag();
                    // In action mode a tap toggles the note; otherwise it becomes the single
                    // selection, with position being this row's group index.
                    if (isInCABMode) {
                        handleItemsSelected(userNote, rowView);
                    } else {
                        handleItemClicked(userNote, rowView, position);
                    }
                }
            });

        }

        return noteRowView;
    }

    /**
     * Tells the listener first, then clears every flag and the list, marks this note, colors its
     * row at once and redraws, so afterwards mSelectedNotes holds only this note.
     */
    public void handleItemClicked(UserNote userNote, View parentView, int position) {
        // deselect previously selected item
        mNoteSelectedListener.notifyNoteSelected(userNote);
        clearSelectedNotes();

        userNote.isSelected = true;
        TextView noteDate = (TextView) parentView.findViewById(R.id.note_date);
        TextView noteMessage = (TextView) parentView.findViewById(R.id.note_message);

        parentView.setBackgroundColor(ThemeManager.getColorInt(9));
        noteDate.setTextColor(ThemeManager.getColorInt(8));
        noteMessage.setTextColor(ThemeManager.getColorInt(8));
        notifyDataSetChanged();
        mSelectedNotes.add(userNote);
        // Position and note are kept for deleteSingleNote.
        mPosition = position;
        curSelectedNote = userNote;
    }

    public void handleItemsSelected(UserNote userNote, View parentView) {
        // Toggle
        userNote.isSelected = !userNote.isSelected;
        // Keeps mSelectedNotes in step with the flag just flipped.
        if (userNote.isSelected) {
            mSelectedNotes.add(userNote);
        } else {
            mSelectedNotes.remove(userNote);
        }

        TextView noteDate = (TextView) parentView.findViewById(R.id.note_date);
        TextView noteMessage = (TextView) parentView.findViewById(R.id.note_message);
        // Recolors only this row, with the same color pairs getView uses, without rebuilding the
        // list.
        if (userNote.isSelected) {
            parentView.setBackgroundColor(ThemeManager.getColorInt(9));
            noteDate.setTextColor(ThemeManager.getColorInt(8));
            noteMessage.setTextColor(ThemeManager.getColorInt(8));
        } else {
            parentView.setBackgroundColor(ThemeManager.getColorInt(8));
            noteDate.setTextColor(ThemeManager.getColorInt(4));
            noteMessage.setTextColor(ThemeManager.getColorInt(4));

        }

        // start the action mode on the first selection
        if (mActionMode == null) {
            // The first toggled note starts the action mode and tells the CAB listener.
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
            mCABModeListener.startCABMode();
            isInCABMode = true;
        }
        // If this toggle removed the last selection, the count is zero and setCABTitle finishes
        // the action mode, which clears everything through onDestroyActionMode.
        setCABTitle();
    }

    /**
     * The ArrayAdapter's own storage is cleared and refilled with the new items, while getCount
     * and getView switch to the passed list.
     */
    public void refreshDataSet(List<UserNoteModel> userNoteModelList) {
        this.clear();
        mNoteModels = userNoteModelList;
        this.addAll(userNoteModelList);
        this.notifyDataSetChanged();
    }

    public void setEditMode(boolean isEditMode) {
        mIsInEditMode = isEditMode;
    }

    public void handleShareNotes() {
        // Shares before closing, because closing the action mode clears mSelectedNotes.
        NoteHelper.shareNotes(mSelectedNotes, getContext());
        closeActionMode();
    }

    /**
     * Does nothing when no action mode is running; otherwise finishing it runs
     * onDestroyActionMode.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Also sets isInCABMode to false, so it is used both when the action mode ends and before a
     * single tap selection.
     */
    public void clearSelectedNotes() {
        isInCABMode = false;
        mSelectedNotes.clear();
        for (UserNoteModel userNoteModel : mNoteModels) {
            for (UserNote note : userNoteModel.getUserNoteList()) {
                note.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only notes not yet flagged are added, so the list gets no duplicates: with 2 of 5 selected,
     * 3 are added and the title reads 5 followed by the selected string.
     */
    public void selectAllNotes() {
        for (UserNoteModel userNoteModel : mNoteModels) {
            for (UserNote note : userNoteModel.getUserNoteList()) {
                if (!note.isSelected) {
                    note.isSelected = true;
                    mSelectedNotes.add(note);
                }
            }
        }
        setCABTitle();
        notifyDataSetChanged();
    }

    /**
     * With 3 notes chosen the title is "3 " plus the selected string; with none the action mode is
     * finished instead.
     */
    public void setCABTitle() {
        if (mActionMode != null) {
            if (mSelectedNotes.size() == 0) {
                mActionMode.finish();
            } else {
                mActionMode.setTitle(mSelectedNotes.size() + " " + getContext().getString(R.string.selected));
            }
        }
    }

    public void showDeleteConfirmDialog() {
        // With nothing chosen only a toast is shown and no dialog opens.
        if (mSelectedNotes.size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder deleteBuilder = NoteHelper.getDeleteConfirmDialog(getContext());
        deleteBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In action mode every flagged note is deleted, otherwise only the tapped note.
                if (isInCABMode) {
                    deleteSelectedNote();
                } else {
                    deleteSingleNote();
                }
            }
        });

        deleteBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also ends the action mode and so clears the selection.
                closeActionMode();
            }
        });
        deleteBuilder.show();

    }

    /**
     * Both levels remove through their iterators, so the lists can shrink while being walked; a
     * group left empty is dropped so getView always finds a first note. Each flagged note is
     * deleted from the database and tracked, then the view is refreshed and the action mode
     * closed.
     */
    public void deleteSelectedNote() {
        Iterator<UserNoteModel> userNoteModelIterator = mNoteModels.iterator();
        while (userNoteModelIterator.hasNext()) {
            UserNoteModel userNoteModel = userNoteModelIterator.next();
            Iterator<UserNote> userNoteIterator = userNoteModel.getUserNoteList().iterator();
            while (userNoteIterator.hasNext()) {
                UserNote userNote = userNoteIterator.next();
                if (userNote.isSelected) {
                    userNoteIterator.remove();
                    userNote.deleteUserNote(db);
                    trackDeleteNoteEvent(userNote.issue);
                }
            }
            if (userNoteModel.getUserNoteList().size() == 0) {
                userNoteModelIterator.remove();
            }
        }

        mSelectedNotes.clear();
        notifyDataSetChanged();
        refreshViewListener.notifyRefreshView(null);
        closeActionMode();
    }

    /**
     * Tracks only when analytics is enabled; the issue's fields are loaded first, and a load
     * failure is logged while the event is still sent.
     */
    public void trackDeleteNoteEvent(Issue issue) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioGATracker gaTracker = AppStudioCore.getInstance().getGATracker();
            try {
                issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
            } catch (DatabaseException e) {
                Log.w(TAG, "db exception " + e);
            } catch (NoSuchFieldException e) {
                Log.w(TAG, "no such field exception " + e);
            }
            gaTracker.trackDeleteNoteEvent(issue);
        }
    }

    /**
     * Deletes curSelectedNote and picks the next selection: the next note in its group; if it was
     * last, the first note of the next group; if no next group, the previous note in its group;
     * otherwise the last note of the previous group; otherwise none. Example with groups
     * [A,B],[C]: deleting C (group 1, index 0) has no next group and no earlier note, so B in
     * group 0 is chosen and the emptied group 1 is dropped.
     */
    public void deleteSingleNote() {
        UserNote nextSelector = null;
        int curPosition = 0;

        // The group is looked up only once the position is known to be in the list: it is -1
        // after the last note was deleted.
        if (mPosition >= 0 && mPosition < getCount()) {
            List<UserNote> userNotes = mNoteModels.get(mPosition).getUserNoteList();
            int curIndex = userNotes.indexOf(curSelectedNote);
            if (curIndex >= 0 && curIndex < userNotes.size() - 1) {
                nextSelector = userNotes.get(curIndex + 1);
                nextSelector.isSelected = true;
                curPosition = mPosition;
            } else if (curIndex == userNotes.size() - 1) {
                if (mPosition + 1 < getCount()) {
                    curPosition = mPosition + 1;
                    nextSelector = mNoteModels.get(curPosition).getUserNoteList().get(0);
                    nextSelector.isSelected = true;
                } else {
                    if (curIndex > 0) {
                        nextSelector = userNotes.get(curIndex - 1);
                        nextSelector.isSelected = true;
                        curPosition = mPosition;
                    } else {
                        // With a single group holding a single note this gives -1 and no next
                        // selection.
                        curPosition = mPosition - 1;
                        if (curPosition >= 0) {
                            List<UserNote> uNotes = mNoteModels.get(curPosition).getUserNoteList();
                            nextSelector = uNotes.get(uNotes.size() - 1);
                            nextSelector.isSelected = true;
                        }
                    }
                }
            }
            // The note is removed from the group by index before being deleted from the database.
            userNotes.remove(curIndex);
            curSelectedNote.deleteUserNote(db);
            trackDeleteNoteEvent(curSelectedNote.issue);
            if (userNotes.size() == 0) {
                mNoteModels.remove(mPosition);
                // The groups after the removed one move up by one.
                if (curPosition > mPosition) {
                    curPosition--;
                }
            }
        }
        // As after a tap, mSelectedNotes holds exactly the note now selected, or nothing.
        mSelectedNotes.clear();
        if (nextSelector != null) {
            mSelectedNotes.add(nextSelector);
        }
        this.notifyDataSetChanged();
        // The listener gets the replacement, which is null when no note is left to select.
        mNotesDeleteListener.notifyNoteIsDeleted(nextSelector);
        curSelectedNote = nextSelector;
        mPosition = curPosition;
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");

    public class ViewHolder {
        LinearLayout noteContainer;
        TextView noteTitle;
        TextView viewArticle;
    }
}
