/*
 * Gives the grid base class this screen's settings and loads the library items: installed issues
 * (issueState 2), most recently downloaded first, optionally limited to one publication. The grid
 * reloads after an issue install completes or an issue is saved.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;

/**
 * Library (left-menu index 4): the installed issues, last downloaded first, of the publication in
 * extra EXTRA_KEY_CONFIG_ID, or of all publications without it.
 */
public class DownloadedActivity extends IssueGridActivity {

    @Override
    protected int getLeftMenuIndex() {
        return 4;
    }

    @Override
    protected boolean showsPublications() {
        return AppStudioCore.getInstance().enabledMultiPub();
    }

    @Override
    protected String[] getRefreshEvents() {
        return new String[]{"ISSUE_INSTALL_COMPLETE", "ISSUE_SAVED"};
    }

    @Override
    protected void refresh() {
        // The default is -1 when the extra is missing, so any negative id means no publication
        // filter. A real id is bound as a query argument rather than pasted into the selection.
        long configId = getIntent().getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1);
        if (configId < 0) {
            mGrid.setItems(StoreActivity.IssueGrid.loadItems("issueState=2", null, "downloadedDate DESC", null));
        } else {
            mGrid.setItems(StoreActivity.IssueGrid.loadItems("issueState=2 AND config=?",
                    new String[]{String.valueOf(configId)}, "downloadedDate DESC", null));
        }
    }
}
