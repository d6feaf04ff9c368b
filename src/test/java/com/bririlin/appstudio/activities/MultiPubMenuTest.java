package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The left menu's sections as the Constants flags show them, and the featured and library screens. */
@RunWith(RobolectricTestRunner.class)
public class MultiPubMenuTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
    }

    @After
    public void tearDown() {
        Constants.ENABLE_MULTI_PUB = false;
        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_BOOKMARK = true;
        Constants.ENABLE_TABLET_NOTE = true;
    }

    @Test
    public void multiPublicationStoreOffersFeaturedAndItsOwnLibrary() throws Exception {
        Constants.ENABLE_MULTI_PUB = true;
        AppTestSupport.installIssue("cw-2024-05");
        AppTestSupport.installIssue("gm-2024-spring");
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE), visibility(store,
                R.id.featured_section, R.id.store_section, R.id.library_section));

        // library: the installed issues of the store's publication only
        Intent library = tap(store, R.id.library_section);
        assertEquals(store.getApplicationConfigId(), library.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1));
        DownloadedActivity downloaded = Robolectric.buildActivity(DownloadedActivity.class, library).setup().get();
        assertEquals(List.of("cw-2024-05"), listed(downloaded));

        // featured: the newest issue of each publication; a publication's name opens its issue manager
        FeaturedManagerActivity featured = Robolectric.buildActivity(FeaturedManagerActivity.class,
                tap(store, R.id.featured_section)).setup().get();
        assertEquals(List.of("cw-2024-06", "gm-2024-spring"), listed(featured));
        assertEquals(List.of(View.GONE), visibility(featured, R.id.library_section));
        assertNull(tap(featured, R.id.featured_section));
        ListView grid = featured.findViewById(R.id.issue_grid);
        grid.findViewById(R.id.featured_publication).performClick();
        AppTestSupport.idle();
        Intent pub = shadowOf(featured).getNextStartedActivity();
        assertEquals(AppStudioStoreActivity.class.getName(), pub.getComponent().getClassName());
        AppStudioStoreActivity pubStore = Robolectric.buildActivity(AppStudioStoreActivity.class, pub).setup().get();
        assertEquals(List.of("cw-2024-06", "cw-2024-05"), listed(pubStore));
    }

    @Test
    public void sectionsFollowTheSingleIssueBookmarkAndNoteFlags() throws Exception {
        AppTestSupport.installIssue("cw-2024-05");
        int[] sections = {R.id.store_section, R.id.library_section, R.id.bookmark_section, R.id.note_section,
                R.id.account_section, R.id.setting_section, R.id.privacy_policy_section};
        Constants.SINGLE_ISSUE_APP = true;
        Activity single = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
                visibility(single, sections));

        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_BOOKMARK = false;
        Constants.ENABLE_TABLET_NOTE = false;
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
                visibility(store, sections));
        assertEquals(List.of(View.GONE, View.GONE), visibility(store, R.id.bookmark_divider, R.id.notes_divider));
    }

    private static List<Integer> visibility(Activity screen, int... ids) {
        List<Integer> seen = new ArrayList<Integer>();
        for (int id : ids) {
            seen.add(screen.findViewById(id).getVisibility());
        }
        return seen;
    }

    private static Intent tap(Activity host, int section) {
        host.findViewById(section).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME + 100));
        return shadowOf(host).getNextStartedActivity();
    }

    private static List<String> listed(Activity screen) {
        List<String> ids = new ArrayList<String>();
        ListView grid = screen.findViewById(R.id.issue_grid);
        for (FeaturedItem item : ((FeaturedManagerAdapter) grid.getAdapter()).copyOfObjects()) {
            ids.add(item.getItemIdentifier());
        }
        return ids;
    }
}
