package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions of the notes screen.
 */
public class NoteHelper {

    private static final String TAG = NoteHelper.class.getSimpleName();

    /**
     * Asks whether to download the issue of a note; yes requests its install.
     */
    public static void showDownloadConfirmDialog(Context context, final Issue issue) {
        new AlertDialog.Builder(context)
                .setTitle(issue.getTitle())
                .setMessage(R.string.util_download_issue_message)
                .setPositiveButton(R.string.util_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppStudioCore.getInstance().requestInstall(issue.getIdentifier());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Makes the note's page the issue's last viewed page, so the reader opens there.
     */
    public static void saveNoteAsLastViewedPageId(Issue issue, String pageIdentifier) {
        issue.setLastViewedPageId(pageIdentifier);
        try {
            issue.save(AppStudioCore.getInstance().getWritableDatabase());
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to save the last viewed page", e);
        }
    }

    /**
     * Opens the reader on the issue's last viewed page.
     */
    public static void openPageViewActivity(Activity activity, String issueIdentifier) {
        AppStudioCore.getInstance().startPageViewActivity(activity, issueIdentifier);
    }

    /**
     * Sends the notes' titles and texts by email. The list is copied first: the caller clears it.
     */
    public static void shareNotes(List<UserNote> notes, Context context) {
        StringBuilder text = new StringBuilder();
        for (UserNote note : new ArrayList<UserNote>(notes)) {
            if (note.name != null) {
                text.append(note.name).append('\n');
            }
            text.append(note.noteText).append("\n\n");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_tags));
        intent.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to share notes with", e);
        }
    }

    /**
     * Title and message of the delete confirmation; the caller adds the buttons.
     */
    public static AlertDialog.Builder getDeleteConfirmDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.util_delete_notes_title)
                .setMessage(R.string.util_delete_notes_message);
    }
}
