/*
 * Shows the user's notes grouped per page in a list, with an editor view beside it, and registers
 * itself as the listener for the adapter's and editor's events. All selection changes go through
 * showNote, which stores the selected note, shows or hides the editor and invalidates the options
 * menu so Delete is visible only while a note is selected. A refresh reloads every note group from
 * the database and clears the selection; it runs on every resume, after a save in the editor and
 * when the adapter reports changed data. Deleting is left to the adapter's confirm dialog, which
 * reports back the note to select next.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserNoteModel;
import com.bririlin.appstudio.util.OnCABModeListener;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.view.TabletNoteAdapter;
import com.bririlin.appstudio.view.TabletPopUpAddNoteView;

import java.util.ArrayList;

/**
 * The user's notes grouped per page (UserNoteModel.getAllNoteModels) beside an editor: a tapped
 * note opens in the TabletPopUpAddNoteView, the Delete menu item removes it.
 */
public class TabletNotesFragment extends TabletItemBaseFragment implements OnCABModeListener,
        TabletNoteAdapter.OnNotesDeleteListener, TabletItemBaseFragment.OnRefreshViewListener,
        OnNoteSwitchViewListener {
    private static final int MENU_DELETE = 1;

    public interface OnNoteSelectedListener {
        void notifyNoteSelected(UserNote note);
    }

    private TabletNoteAdapter mAdapter;
    private TabletPopUpAddNoteView mNoteView;
    /**
     * Null means no note is selected; onPrepareOptionsMenu reads this to decide whether Delete is
     * shown.
     */
    private UserNote mSelectedNote;

    // a field: a class cannot implement an interface nested in itself
    private final OnNoteSelectedListener mNoteSelectedListener = new OnNoteSelectedListener() {
        @Override
        public void notifyNoteSelected(UserNote note) {
            showNote(note);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // and the Delete item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tablet_notes, container, false);
        ListView list = (ListView) root.findViewById(R.id.notes_list);
        list.setEmptyView(root.findViewById(R.id.notes_empty));
        mNoteView = (TabletPopUpAddNoteView) root.findViewById(R.id.note_editor);
        mNoteView.setOnSwitchViewListener(this);
        // The adapter starts with an empty list; onResume fills it through notifyRefreshView.
        mAdapter = new TabletNoteAdapter(getActivity(), R.layout.note_group_row, new ArrayList<UserNoteModel>(), false);
        mAdapter.setRefreshViewListener(this);
        mAdapter.setNoteSelectedListener(mNoteSelectedListener);
        mAdapter.setOnNotesDeleteListener(this);
        mAdapter.setCABModeListener(this);
        list.setAdapter(mAdapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // notes may have been added or edited in the reader meanwhile
        notifyRefreshView(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // MENU_DELETE is always added in onCreateOptionsMenu, so findItem finds it here; this runs
        // again each time showNote invalidates the menu.
        menu.findItem(MENU_DELETE).setVisible(mSelectedNote != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // The adapter asks for confirmation and deletes; the outcome returns through
            // notifyNoteIsDeleted.
            mAdapter.showDeleteConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the note in the editor, or hides the editor for null. */
    protected void showNote(UserNote note) {
        mSelectedNote = note;
        if (note == null) {
            mNoteView.setVisibility(View.GONE);
        } else {
            // The editor is given the page the note belongs to, looked up by the note's page
            // identifier, before it is re-initialised with the note itself.
            mNoteView.setCurrentPage(Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), note.pageIdentifier));
            mNoteView.reInitializeView(note);
            mNoteView.setVisibility(View.VISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void notifyNoteIsDeleted(UserNote nextSelected) {
        // nextSelected may be null, in which case the editor is hidden and Delete disappears.
        showNote(nextSelected);
    }

    @Override
    public void notifyRefreshView(Object arg) {
        mAdapter.refreshDataSet(UserNoteModel.getAllNoteModels(AppStudioCore.getInstance().getReadableDatabase()));
        // The selection is dropped after a reload because the previously selected note object is
        // not part of the freshly loaded groups.
        showNote(null);
    }

    @Override
    public void startCABMode() {
        // Entering the adapter's CAB mode hides the editor and clears the single selection, which
        // also hides the Delete menu item.
        showNote(null);
    }

    @Override
    public void finishCABMode() {
    }

    @Override
    public void notifySwitchView(boolean saved, UserNote note, boolean wasEdit) {
        // When the editor closes, the adapter's selection is cleared first; a save triggers a full
        // reload (which also hides the editor), while a cancel only hides the editor and reads
        // nothing from the database.
        mAdapter.clearSelectedNotes();
        if (saved) {
            notifyRefreshView(null);
        } else {
            showNote(null);
        }
    }
}
