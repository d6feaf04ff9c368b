/*
 * Store screen that takes over the switch-publication menu item: a logged-in user gets the
 * publication list, and anyone else gets the login dialog. Every other menu item falls through to
 * the parent store activity.
 */
package com.bririlin.appstudio.activities;

import android.view.MenuItem;

import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.AppStudioLoginHelper;

public class AppStudioStoreActivity extends StoreActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == R.id.switch_publication) {
            handleSwitchPublication();
            // Returning true marks the item as consumed, so the parent never sees it.
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    public void handleSwitchPublication() {
        // Login state is checked at each tap, so signing in through the dialog makes the next tap
        // show the list.
        if(AppStudioLoginHelper.isLogin())
            displayPublicationList();
        else
            AppStudioLoginHelper.showLoginDialog(this, true);
    }

    public void displayPublicationList() {
        AppStudioLoginHelper.showPublicationList(this);
    }
}
