/*
 * Hosts the note popup view as the whole content, sized by the page's orientation, and hands it
 * the page from the page-id extra. The view reports back through its switch-view listener. The
 * listener ends the activity, with RESULT_OK only when the note was saved.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.view.TabletPopUpAddNoteView;

/**
 * Adds a note to the page of extra PAGE_ID in the note popup; RESULT_OK once saved.
 */
public class AddNoteActivity extends AppStudioActivity {
    public static final String EXTRA_KEY_IS_LANDSCAPE = "com.bririlin.appstudio.activities.AddNoteActivity.IS_LANDSCAPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabletPopUpAddNoteView noteView = (TabletPopUpAddNoteView) getLayoutInflater().inflate(R.layout.note_popup, null);
        setContentView(noteView);
        // the popup is wider for a landscape page
        boolean landscape = getIntent().getBooleanExtra(EXTRA_KEY_IS_LANDSCAPE, false);
        // Width is given in dp and converted to pixels: 600 dp when the extra says landscape, 360
        // dp otherwise or when the extra is absent. Height wraps the content.
        getWindow().setLayout(AppStudioCore.getInstance().convertDipToPixels(landscape ? 600 : 360),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        noteView.setCurrentPage(Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(),
                getIntent().getStringExtra(PageViewActivity.EXTRA_KEY_PAGE_ID)));
        // Every close of the popup ends the activity, whether or not it saved. The note and
        // wasEdit arguments are not used here.
        noteView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {
            @Override
            public void notifySwitchView(boolean saved, UserNote note, boolean wasEdit) {
                if (saved) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        // The view is initialized last, after its page and its listener have been set.
        noteView.reInitializeView(null);
    }
}
