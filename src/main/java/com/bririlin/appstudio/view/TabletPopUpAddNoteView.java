/*
 * Note editor pop-up that either edits an existing note or creates one for currentPage, with a
 * checkable list of every user-defined tag and a button that emails the text. reInitializeView
 * must run before save, since it sets editMode, the current note and that note's existing tags,
 * and it checks those tags in the list. save then goes to updateNote or saveNewNote, which, like
 * cancel, hand control back through the switch-view listener, so that listener must be set first.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.util.UserItemTitleProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TabletPopUpAddNoteView extends BookmarkNoteBaseView {
    protected EditText noteMessageText;
    private TextView viewTitle;
    private ImageView emailImage;
    protected TextView mNoteTitle;
    protected TextView mNoteDate;
    /**
     * Formats day, abbreviated month name and four-digit year for the header and the email.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    /**
     * True only after reInitializeView received a non-null note.
     */
    private boolean editMode = false;
    private UserNote currentUserNote = null;
    /**
     * Tags the note had when the editor opened; updateNote compares the checked tags against
     * these.
     */
    private List<UserTag> currentUserTagList;
    private OnNoteSwitchViewListener onSwitchViewListener;

    public TabletPopUpAddNoteView(Context context) {
        super(context);
    }

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        noteMessageText = ((EditText)findViewById(R.id.note_message));
        viewTitle  = (TextView)findViewById(R.id.view_title);
        emailImage = (ImageView)findViewById(R.id.email_note);
        mNoteTitle = (TextView)findViewById(R.id.note_title);
        mNoteDate = (TextView)findViewById(R.id.note_date);


        // Runs after the fields above are found, because initializeView wires emailImage.
        initializeView();

    }

    /**
     * Set up view components and initialize view data
     */
    @Override
    public void initializeView() {
        super.initializeView();
        tagCreatedView.setTitleText(getContext().getResources().getString(R.string.tag_note_uppercase));
        emailImage.setOnClickListener(emailClickListener);
    }

    @Override
    public void initializeTagList() {
        // The tag list's positions follow this list, since reInitializeView checks each of the
        // note's tags at its indexOf position here.
        allTagList = UserTag.getAllUserDefinedTags();
    }

    public void reInitializeView(UserNote userNote) {
        currentUserNote = userNote;
        // Clears checks left from the previously shown note.
        tagListView.clearChoices();
        if (userNote != null) {
            editMode = true;
            viewTitle.setText(R.string.edit_note);
            mNoteTitle.setText(userNote.name);
            this.noteMessageText.setText(userNote.noteText);
            currentUserTagList = userNote.getUserTags(AppStudioCore.getInstance().getReadableDatabase());
            for (UserTag tag : currentUserTagList) {
                int position = allTagList.indexOf(tag);
                tagListView.setItemChecked(position, true);
            }
        } else {
            editMode = false;
            viewTitle.setText(R.string.add_note);
            this.noteMessageText.setText("");
            // A new note is titled from the title provider for currentPage, the same title
            // saveNewNote stores.
            mNoteTitle.setText(AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(currentPage));
        }
        // The date shown is always today's, even when editing.
        mNoteDate.setText(dateFormat.format(new Date()));
        // Puts the cursor after the existing text.
        noteMessageText.setSelection(noteMessageText.getText().toString().length());

    }

    public void setOnSwitchViewListener(OnNoteSwitchViewListener onNoteSwitchViewListener) {
        this.onSwitchViewListener = onNoteSwitchViewListener;
    }

    public void emailNote() {
        // The body is two line breaks, then the date, the page title and the text, each ending in
        // a break; fromHtml turns this into styled text.
        String dateContent = dateFormat.format(new Date()) + "<br/>";
        String title = AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(currentPage) + "<br/>";
        // The note's own text is escaped, so its brackets and ampersands stay as typed.
        String content = Html.escapeHtml(noteMessageText.getText().toString()) + "<br/>";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.
                fromHtml("<br/><br/>" + dateContent + title + content));
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_tags));

        getContext().startActivity(intent);

    }

    /**
     * Saves the note unless its text is empty: updates it in edit mode, adds it otherwise.
     */
    @Override
    public void save() {
        // Whitespace-only text counts as empty: a toast is shown, nothing is saved and the
        // listener is not called.
        if (noteMessageText.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), R.string.note_message_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (editMode) {
            updateNote();
        } else {
            saveNewNote();
        }
    }

    /**
     * Writes the new text and today's date, saves the note, then adds only newly checked tags and
     * removes only unchecked ones. Example: a note tagged {a,b} with {b,c} checked gets c added
     * and a removed, leaving b untouched.
     */
    public void updateNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (currentUserNote != null) {
            currentUserNote.noteText = noteMessageText.getText().toString();
            currentUserNote.updatedDate = new Date();
            try {
                currentUserNote.save(db);
            } catch (DatabaseException e) {
                // Not saved: the tags stay as they were and the editor stays open.
                e.printStackTrace();
                return;
            }

            List<UserTag> checkedList = getSelectedItems();
            for (UserTag tag : checkedList) {
                if (!currentUserTagList.contains(tag)) {
                    currentUserNote.addTag(db, tag);
                }
            }

            for (UserTag tag : currentUserTagList) {
                if (!checkedList.contains(tag)) {
                    currentUserNote.removeTag(db, tag);
                }
            }
        }
        // Reports the edited note with the last flag true, where saveNewNote passes false and
        // cancel passes false with no note.
        onSwitchViewListener.notifySwitchView(true, currentUserNote, true);
    }


    public void saveNewNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        UserItemTitleProvider userItemTitleProvider = AppStudioCore.getInstance().getUserItemTitleProvider();
        // The note row is created first so the checked tags can then be attached to it.
        UserNote userNote = UserNote.addUserNote(db, currentPage, userItemTitleProvider.getUserItemTitle(currentPage), noteMessageText.getText().toString());
        List<UserTag> tagList = getSelectedItems();

        for (UserTag tag : tagList) {
            userNote.addTag(db, tag);
        }

        onSwitchViewListener.notifySwitchView(true, userNote, false);
        // The add is tracked after the view is switched back.
        AppStudioCore.getInstance().getGATracker().trackAddNoteEvent(currentPage);
    }

    @Override
    public void cancel() {
        onSwitchViewListener.notifySwitchView(false, null, false);
    }

    private transient View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            emailNote();
        }
    };

}
