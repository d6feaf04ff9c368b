/*
 * Hosts TabletNotesFragment in the content frame next to the left-menu drawer, and refreshes the
 * menu on each resume. The fragment is added only on first creation, because after recreation the
 * fragment manager restores the existing one and adding it again would stack a second copy.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.bririlin.appstudio.R;

/**
 * Notes screen (left-menu index 3): hosts TabletNotesFragment next to the left-menu drawer.
 */
public class TabletNoteActivity extends AppStudioActivity {

    private StoreActivity.LeftMenuDrawer mDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawer = new StoreActivity.LeftMenuDrawer(this, 0, 3);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new TabletNotesFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawer.refreshMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes its own items first; everything else goes to the default
        // handling.
        return mDrawer.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
