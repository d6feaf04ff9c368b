/*
 * Tests the store screen: it starts empty, fills its grid once the configuration is refreshed from
 * the stub server, shows each issue's details, cover and action, and sends an install request when
 * an issue's action is clicked. setUp records each ISSUE_INSTALL_REQUEST as name:issue in a list
 * so a click can be checked without an install happening. The second test drives the new badges
 * through the last-seen time stored in the new-badge preferences. The grid's issue cells are found
 * by walking its view tree, and the other helpers read titles, texts and badges from them.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.view.FeaturedItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    /**
     * An instance field, so each test's new instance starts with an empty list.
     */
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        AppStudio.getInstance().initializeApplication();
        AppStudio.getEventCentre().registerEventListener(e -> requests.add(e.getName() + ":" + e.getStringProperty("ISSUE_ID")),
                "ISSUE_INSTALL_REQUEST");
    }

    @Test
    public void storeShowsTheIssuesOnceTheConfigIsRefreshed() throws Exception {
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        AppTestSupport.idle();
        // Before refreshConfig the grid has no cells.
        assertEquals(List.of(), titles(store));
        View storeSection = store.findViewById(R.id.store_section);
        // The background is compared with the theme's colour for that same index.
        assertEquals(ThemeManager.getColorInt(9), ((ColorDrawable) storeSection.getBackground()).getColor());
        // The popup menu only supplies an empty Menu to build the options into.
        Menu menu = new PopupMenu(store, storeSection).getMenu();
        store.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.switch_publication));

        AppTestSupport.refreshConfig();
        // The later issue comes first in grid order.
        assertEquals(List.of("City Weekly June 2024", "City Weekly May 2024"), titles(store));
        FeaturedItemView june = cells(store).get(0), may = cells(store).get(1);
        assertEquals("Buy · 11 kB · Jun 7, 2024", text(june, R.id.featured_details));
        assertEquals("Download", text(may, R.id.featured_action));
        assertEquals("Free · 11 kB · May 3, 2024", text(may, R.id.featured_details));
        ImageView cover = may.findViewById(R.id.featured_cover);
        // Polls up to 100 times, 50 ms apart, so up to five seconds: the sleep lets work outside
        // the main looper progress and the idle delivers its result.
        for (int i = 0; i < 100 && cover.getDrawable() == null; i++) {
            Thread.sleep(50);
            AppTestSupport.idle();
        }
        assertNotNull("the cover served by the stub", cover.getDrawable());

        // The click sends an install request rather than installing directly.
        may.findViewById(R.id.featured_action).performClick();
        assertEquals(List.of("ISSUE_INSTALL_REQUEST:cw-2024-05"), requests);
    }

    @Test
    public void newBadgeShowsIssuesPublishedAfterTheLastSeenOne() throws Exception {
        // Refreshed before the store is built, so the first setup already shows both issues.
        AppTestSupport.refreshConfig();
        ActivityController<AppStudioStoreActivity> controller = Robolectric.buildActivity(AppStudioStoreActivity.class).setup();
        AppTestSupport.idle();
        // nothing stored: nothing counts as new
        assertEquals(List.of(View.GONE, View.GONE), badges(controller.get()));

        ApplicationConfig config = ApplicationConfig.getRecord(controller.get(), AppStudio.getInstance().getReadableDatabase());
        // The key includes the configuration URL's hash, keeping a separate last-seen time per
        // configuration.
        String key = "lastSeenDate" + config.url.hashCode();
        // A last-seen time earlier than both issues makes both count as new.
        SharedPreferencesHelper.getNewBadgePreferences(controller.get()).edit()
                .putLong(key, java.sql.Timestamp.valueOf("2024-05-01 00:00:00").getTime()).commit();
        // Pause and resume make the store re-read the stored time.
        controller.pause().resume();
        AppTestSupport.idle();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), badges(controller.get()));

        // downloading the May issue marks it seen; June is newer and stays new
        cells(controller.get()).get(1).findViewById(R.id.featured_action).performClick();
        // The badge clears right after the click, before any resume.
        assertEquals(List.of(View.VISIBLE, View.GONE), badges(controller.get()));
        controller.pause().resume();
        AppTestSupport.idle();
        assertEquals(List.of(View.VISIBLE, View.GONE), badges(controller.get()));
        // The stored last-seen time becomes the May issue's own timestamp.
        assertEquals(java.sql.Timestamp.valueOf("2024-05-03 08:00:00").getTime(),
                SharedPreferencesHelper.getNewBadgePreferences(controller.get()).getLong(key, 0));
    }

    /** The issue cells shown by a store screen, in grid order. */
    public static List<FeaturedItemView> cells(Activity screen) {
        List<FeaturedItemView> cells = new ArrayList<FeaturedItemView>();
        // Searches the whole grid subtree, so cells are found at any nesting depth.
        collect(screen.findViewById(R.id.issue_grid), cells);
        return cells;
    }

    public static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<String>();
        for (FeaturedItemView cell : cells(screen)) {
            titles.add(text(cell, R.id.featured_title));
        }
        return titles;
    }

    private static List<Integer> badges(Activity screen) {
        List<Integer> badges = new ArrayList<Integer>();
        for (FeaturedItemView cell : cells(screen)) {
            // One visibility value per cell, in grid order.
            badges.add(cell.findViewById(R.id.issue_new_indicator).getVisibility());
        }
        return badges;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /**
     * Depth first; once a FeaturedItemView is found its children are not searched, and views that
     * are neither cells nor groups are skipped.
     */
    private static void collect(View v, List<FeaturedItemView> cells) {
        if (v instanceof FeaturedItemView) {
            cells.add((FeaturedItemView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cells);
            }
        }
    }
}
