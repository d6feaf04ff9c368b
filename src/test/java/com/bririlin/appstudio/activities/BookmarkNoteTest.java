/*
 * Checks bookmarks and notes end to end under Robolectric: the reader's bookmark menu item, the
 * bookmark list and grid screens, adding a note with a new tag, the notes screen with its editor,
 * its view-article action, multi-select share and delete, and deleting from the menu. setUp
 * installs the free issue through AppTestSupport and keeps a writable database that the tests use
 * to seed rows and to count tables directly. Screens are chained by hand: follow reads the intent
 * the previous activity started, checks its class and builds that activity, while clickLeftMenu
 * runs the main looper for the drawer's close time so the next screen's intent can be read.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.TabletNoteAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkNoteTest {
    /**
     * Installed in setUp; the other issue, cw-2024-06, is not installed, which the view-article
     * test relies on.
     */
    private static final String ISSUE = "cw-2024-05";
    private Issue issue;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        // The returned Issue is what bookmark and note rows are compared against by _id and title.
        issue = AppTestSupport.installIssue(ISSUE);
        db = AppStudio.getInstance().getWritableDatabase();
    }

    /** Saves a bookmark of the page through the add-bookmark screen. */
    private static void saveBookmark(Page page) {
        // Builds AddBookmarkActivity for the page and clicks save; its result goes to no caller,
        // so only the stored bookmark row matters.
        Robolectric.buildActivity(AddBookmarkActivity.class,
                new Intent().putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, page.getIdentifier())).setup().get()
                .findViewById(R.id.bookmark_save).performClick();
    }

    /** Builds the activity that the given one started, as the system would. */
    private static Activity follow(Activity from, Class<?> expected) {
        // Fails with a NullPointerException when the activity started nothing, and with an
        // assertion error when it started another class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected.asSubclass(Activity.class), next).setup().get();
        AppTestSupport.idle();
        return activity;
    }

    /** Clicks a left-menu entry of the activity and waits for the drawer to close. */
    private static void clickLeftMenu(Activity activity, int sectionId) {
        activity.findViewById(R.id.left_menu).findViewById(sectionId).performClick();
        // Clicking an entry closes the drawer first; running the looper for the drawer's close
        // time lets the click's follow-up work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String titleOf(Page page) {
        // Titles are taken from the app's own title provider, so the checks follow whatever title
        // the app gives a page.
        return AppStudio.getInstance().getUserItemTitleProvider().getUserItemTitle(page);
    }

    @Test
    public void bookmarkMenuItemAddsThenRemovesTheBookmarkOfThePage() {
        PageViewActivity reader = AppTestSupport.openReader(ISSUE).get();
        // The reader opens at the issue's last viewed page, which is the page the menu item
        // bookmarks.
        String pageId = reader.ourIssue.getLastViewedPageId();
        assertEquals(text(R.string.add_bookmark), reader.addBookmarkMenuItem.getTitle().toString());

        // With no bookmark yet, the item starts AddBookmarkActivity for a result, passing the page
        // id.
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(AddBookmarkActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(pageId, request.intent.getStringExtra(PageViewActivity.EXTRA_KEY_PAGE_ID));
        AddBookmarkActivity add = Robolectric.buildActivity(AddBookmarkActivity.class, request.intent).setup().get();
        add.findViewById(R.id.bookmark_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result is handed back to the reader by hand; the reader then shows the toast and
        // switches the item's title and icon to the bookmarked state.
        shadowOf(reader).receiveResult(request.intent, Activity.RESULT_OK, null);

        UserBookmark bookmark = UserBookmark.getBookmark(db, pageId, issue, false);
        assertEquals(issue._id, bookmark.issue._id);
        assertEquals(titleOf(Page.pageForIdentifier(db, pageId)), bookmark.title);
        assertEquals(text(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.delete_bookmark), reader.addBookmarkMenuItem.getTitle().toString());
        assertEquals(R.drawable.ic_bookmark_added, shadowOf(reader.addBookmarkMenuItem.getIcon()).getCreatedFromResId());

        // With the page already bookmarked, the same item deletes the bookmark directly and starts
        // no activity.
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        assertNull(shadowOf(reader).getNextStartedActivityForResult());
        assertNull(UserBookmark.getBookmark(db, pageId, issue, false));
        assertEquals(text(R.string.removed_from_bookmarks), ShadowToast.getTextOfLatestToast());
        assertEquals(text(R.string.add_bookmark), reader.addBookmarkMenuItem.getTitle().toString());
        assertEquals(R.drawable.ic_add_bookmark, shadowOf(reader.addBookmarkMenuItem.getIcon()).getCreatedFromResId());
    }

    @Test
    public void bookmarksScreenListsTheBookmarkAndATapTakesTheReaderToItsPage() {
        Page page = Page.pageForIdentifier(db, ISSUE + "-p3-portrait");
        // p3 is bookmarked before the reader opens, and the reader is checked not to be on p3, so
        // the later jump is caused by the tap.
        saveBookmark(page);

        ActivityController<? extends PageViewActivity> controller = AppTestSupport.openReader(ISSUE);
        PageViewActivity reader = controller.get();
        assertFalse(page.getIdentifier().equals(reader.mFlipper.getPageIdentifier()));
        clickLeftMenu(reader, R.id.bookmark_section);
        // The reader is paused and stopped as it would be under the list screen, so that restart
        // and newIntent can bring it back later.
        controller.pause().stop();
        TabletBookmarkListActivity list = (TabletBookmarkListActivity) follow(reader, TabletBookmarkListActivity.class);

        assertEquals(1, list.mAdapter.getCount());
        // The ListView is taken as the second child of content_frame.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(R.id.content_frame)).getChildAt(1);
        View row = list.mAdapter.getView(0, null, listView);
        assertEquals(titleOf(page), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(issue.getTitle(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        listView.performItemClick(row, 0, 0);
        AppTestSupport.idle();

        // REORDER_TO_FRONT hands the intent to the reader already open on that issue
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(reader.getClass().getName(), open.getComponent().getClassName());
        assertEquals(ISSUE, open.getStringExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER));
        // The intent goes to the existing reader through restart, newIntent and resume, and its
        // flipper moves to the bookmarked page.
        controller.restart().newIntent(open).resume();
        AppTestSupport.idle();
        assertEquals(page.getIdentifier(), reader.mFlipper.getPageIdentifier());
    }

    @Test
    public void withThumbnailsOnTheBookmarksScreenShowsThePageThumbnail() {
        Page page = Page.pageForIdentifier(db, ISSUE + "-p3-portrait");
        saveBookmark(page);
        // Static flag, reset in finally so other tests see it off again.
        Constants.ENABLE_BOOKMARK_THUMBNAIL = true;
        try {
            PageViewActivity reader = AppTestSupport.openReader(ISSUE).get();
            clickLeftMenu(reader, R.id.bookmark_section);
            TabletBookmarkActivity grid = (TabletBookmarkActivity) follow(reader, TabletBookmarkActivity.class);
            // A fresh GridView serves only as the parent for building the cell.
            View cell = grid.mAdapter.getView(0, null, new GridView(grid));
            assertEquals(titleOf(page), ((TextView) cell.findViewById(R.id.bookmark_item_title)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.bookmark_thumbnail)).getDrawable());
        } finally {
            Constants.ENABLE_BOOKMARK_THUMBNAIL = false;
        }
    }

    @Test
    public void noteWithANewTagIsSavedAndShownInTheNotesScreenAndAnEmptyNoteIsRefused() {
        PageViewActivity reader = AppTestSupport.openReader(ISSUE).get();
        Page page = Page.pageForIdentifier(db, reader.ourIssue.getLastViewedPageId());
        // The current-note item starts AddNoteActivity for a result with REQUEST_CODE_ADD_NOTE,
        // and the note screen shows the page's title.
        shadowOf(reader).clickMenuItem(R.id.menu_current_note);
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PageViewActivity.REQUEST_CODE_ADD_NOTE, request.requestCode);
        AddNoteActivity add = Robolectric.buildActivity(AddNoteActivity.class, request.intent).setup().get();
        assertEquals(titleOf(page), ((TextView) add.findViewById(R.id.note_title)).getText().toString());

        // Saving with an empty message is refused: a toast, the activity stays open, and no
        // UserNote row is written.
        add.findViewById(R.id.save_button).performClick();
        assertEquals(text(R.string.note_message_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "UserNote"));

        // a new tag from the tag-create view: its name field and "Add" button
        ViewGroup tagRow = (ViewGroup) ((ViewGroup) add.findViewById(R.id.tag_create_view)).getChildAt(1);
        ((EditText) tagRow.getChildAt(0)).setText("Harbour");
        // The Add button creates the tag and checks it in tag_list, so the note is saved with it.
        tagRow.getChildAt(1).performClick();
        ListView tags = add.findViewById(R.id.tag_list);
        assertEquals(1, tags.getCheckedItemCount());
        ((EditText) add.findViewById(R.id.note_message)).setText("Bring a camera");
        // Email sends the text as ACTION_SEND without saving or closing; the note is saved by the
        // save button afterwards.
        add.findViewById(R.id.email_note).performClick();
        Intent mail = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(text(R.string.share_tags), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Bring a camera"));
        add.findViewById(R.id.save_button).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        List<UserNote> notes = UserNote.query(db, UserNote.class, "SELECT * FROM UserNote");
        assertEquals(1, notes.size());
        UserNote note = notes.get(0);
        assertEquals(page.getIdentifier(), note.pageIdentifier);
        assertEquals("Bring a camera", note.noteText);
        List<UserTag> noteTags = note.getUserTags(db);
        assertEquals(1, noteTags.size());
        assertEquals("Harbour", noteTags.get(0).name);

        // A second screen built from the same request; cancelling returns RESULT_CANCELED and
        // keeps the count at 1.
        AddNoteActivity cancelled = Robolectric.buildActivity(AddNoteActivity.class, request.intent).setup().get();
        ((EditText) cancelled.findViewById(R.id.note_message)).setText("not kept");
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "UserNote"));

        clickLeftMenu(reader, R.id.note_section);
        TabletNoteActivity notesScreen = (TabletNoteActivity) follow(reader, TabletNoteActivity.class);
        ListView list = notesScreen.findViewById(R.id.notes_list);
        assertEquals(1, list.getAdapter().getCount());
        // Each adapter item is a page group whose note rows are the children of note_container.
        View group = list.getAdapter().getView(0, null, list);
        assertEquals(titleOf(page), ((TextView) group.findViewById(R.id.note_page_title)).getText().toString());
        View noteRow = ((ViewGroup) group.findViewById(R.id.note_container)).getChildAt(0);
        assertEquals("Bring a camera", ((TextView) noteRow.findViewById(R.id.note_message)).getText().toString());
        assertFalse(((TextView) noteRow.findViewById(R.id.note_date)).getText().toString().isEmpty());

        // a tap shows it in the editor, with its tag checked
        noteRow.performClick();
        // The editor is a pane inside the notes screen, not a separate activity.
        View editor = notesScreen.findViewById(R.id.note_editor);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("Bring a camera", ((EditText) editor.findViewById(R.id.note_message)).getText().toString());
        assertEquals(text(R.string.edit_note), ((TextView) editor.findViewById(R.id.view_title)).getText().toString());
        ListView editorTags = editor.findViewById(R.id.tag_list);
        assertEquals(1, editorTags.getCheckedItemCount());
        // editing it: new text, the tag unticked
        ((EditText) editor.findViewById(R.id.note_message)).setText("Bring two cameras");
        // Unchecking the only tag before saving removes the note's link to it, so the saved note
        // has no tags.
        editorTags.setItemChecked(0, false);
        editor.findViewById(R.id.save_button).performClick();
        List<UserNote> edited = UserNote.query(db, UserNote.class, "SELECT * FROM UserNote");
        assertEquals(1, edited.size());
        assertEquals("Bring two cameras", edited.get(0).noteText);
        assertEquals(0, edited.get(0).getUserTags(db).size());
    }

    @Test
    public void viewArticleOpensTheReaderAtTheNotesPageOrOffersToDownloadTheIssue() throws Exception {
        // One note on a page of the installed issue, and one saved field by field for cw-2024-06,
        // which setUp does not install.
        UserNote.addUserNote(db, Page.pageForIdentifier(db, ISSUE + "-p3-portrait"), "Night market", "Go on Friday");
        UserNote notInstalled = new UserNote();
        notInstalled.issue = Issue.issueForIdentifier(db, "cw-2024-06", true);
        notInstalled.pageIdentifier = "cw-2024-06-p2-portrait";
        notInstalled.noteText = "Read later";
        // The epoch date makes this note the oldest, and the test expects its group at position 1,
        // below the other.
        notInstalled.updatedDate = new java.util.Date(0);
        notInstalled.save(db);

        TabletNoteActivity notesScreen = Robolectric.buildActivity(TabletNoteActivity.class).setup().get();
        AppTestSupport.idle();
        ListView list = notesScreen.findViewById(R.id.notes_list);
        // For a note on an installed issue, view article opens the reader class the app names, at
        // the note's page.
        list.getAdapter().getView(0, null, list).findViewById(R.id.view_article_action).performClick();
        AppTestSupport.idle();
        PageViewActivity reader = (PageViewActivity) follow(notesScreen, AppStudio.getInstance().getPageViewActivityClass());
        assertEquals(ISSUE + "-p3-portrait", reader.mFlipper.getPageIdentifier());

        // For the uninstalled issue nothing is started; a dialog offers the download instead.
        list.getAdapter().getView(1, null, list).findViewById(R.id.view_article_action).performClick();
        AppTestSupport.idle();
        assertNull(shadowOf(notesScreen).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.util_download_issue_message), shadowOf(ask).getMessage().toString());
    }

    @Test
    public void selectedNotesAreDeletedAfterTheConfirmation() throws Exception {
        // Three notes on two pages give two groups: p2 with two notes and p3 with one; only the
        // first note carries the food tag.
        Page p2 = Page.pageForIdentifier(db, ISSUE + "-p2-portrait"), p3 = Page.pageForIdentifier(db, ISSUE + "-p3-portrait");
        UserTag tag = new UserTag();
        tag.name = "food";
        tag.save(db);
        UserNote.addUserNote(db, p2, titleOf(p2), "first").addTag(db, tag);
        UserNote.addUserNote(db, p2, titleOf(p2), "second");
        UserNote.addUserNote(db, p3, titleOf(p3), "third");

        TabletNoteActivity notesScreen = Robolectric.buildActivity(TabletNoteActivity.class).setup().get();
        AppTestSupport.idle();
        ListView list = notesScreen.findViewById(R.id.notes_list);
        TabletNoteAdapter adapter = (TabletNoteAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        // a tapped note edited and saved (its page's group moves to the top) leaves no selection behind
        ((ViewGroup) adapter.getView(1, null, list).findViewById(R.id.note_container)).getChildAt(0).performClick();
        View editor = notesScreen.findViewById(R.id.note_editor);
        ((EditText) editor.findViewById(R.id.note_message)).setText("first, edited");
        editor.findViewById(R.id.save_button).performClick();
        // Saving the edit moved p2's group to the top, so position 1 is now p3's group and its
        // first row is the note "third".
        View thirdNote = ((ViewGroup) adapter.getView(1, null, list).findViewById(R.id.note_container)).getChildAt(0);
        // mActionMode is private, so it is read by reflection; it is null whenever no selection
        // mode is open.
        Field modeField = TabletNoteAdapter.class.getDeclaredField("mActionMode");
        modeField.setAccessible(true);
        // A long click opens the selection mode with that note selected; share sends the page
        // title, a newline and the text, then ends the mode.
        thirdNote.performLongClick();
        ((ActionMode) modeField.get(adapter)).getMenu().performIdentifierAction(R.id.menu_note_share, 0);
        Intent share = shadowOf(notesScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(titleOf(p3) + "\nthird", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(modeField.get(adapter));

        thirdNote.performLongClick();
        ActionMode mode = (ActionMode) modeField.get(adapter);
        // The mode's title counts the selected notes; select all counts notes across both groups,
        // 3 here.
        assertEquals("1 " + text(R.string.selected), mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.menu_note_select_all, 0);
        assertEquals("3 " + text(R.string.selected), mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_note_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "UserNote"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "UserNote"));
        // The tag links of the tagged note are removed along with the notes.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "UserNoteTag"));
        assertEquals(0, adapter.getCount());
        assertNull(modeField.get(adapter));
    }

    @Test
    public void aTappedNoteIsDeletedFromTheMenuAndTheSelectionMovesOn() {
        Page p2 = Page.pageForIdentifier(db, ISSUE + "-p2-portrait"), p3 = Page.pageForIdentifier(db, ISSUE + "-p3-portrait");
        // Created in this order so that, as the comment below says, x's group comes first and a
        // precedes b.
        UserNote.addUserNote(db, p3, titleOf(p3), "b");
        UserNote.addUserNote(db, p3, titleOf(p3), "a");
        UserNote.addUserNote(db, p2, titleOf(p2), "x");
        TabletNoteActivity notesScreen = Robolectric.buildActivity(TabletNoteActivity.class).setup().get();
        AppTestSupport.idle();
        ListView list = notesScreen.findViewById(R.id.notes_list);
        EditText editorText = notesScreen.findViewById(R.id.note_editor).findViewById(R.id.note_message);
        // groups [x], [a, b]: x deleted, then a from the group that moved up in its place, then b
        ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.note_container)).getChildAt(0).performClick();
        // Each confirmed delete leaves the editor showing the next note in list order.
        for (String next : new String[] {"a", "b"}) {
            shadowOf(notesScreen).clickMenuItem(1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertEquals(next, editorText.getText().toString());
        }
        // the last note, Delete tapped twice: the second confirmation has nothing left to delete
        shadowOf(notesScreen).clickMenuItem(1);
        // Two confirmation dialogs are opened for the same last note before either is confirmed.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(notesScreen).clickMenuItem(1);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // Confirming the second dialog after the note is gone must delete nothing and must not
        // fail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "UserNote"));
        assertEquals(0, list.getAdapter().getCount());
        // and no deleted note is left selected
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(notesScreen).clickMenuItem(1);
        // With no note selected, the menu shows no new dialog, only the no_checked_item_warning
        // toast.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(text(R.string.no_checked_item_warning), ShadowToast.getTextOfLatestToast());
    }
}
