/*
 * Robolectric tests of logging in and of moving between a user's publications, run against the
 * local server. They cover the welcome page's login form, the login dialog opened by the store's
 * switch_publication menu item, and the account section of the reader's left menu. login() types
 * the two fields, taps the button and idles so that the request has finished before anything is
 * checked. A successful login fills the publication database with the user's publications, and
 * choosing one switches the store to that publication's issues and its own last-viewed issue. The
 * last test turns on the static multi-publication flag and puts it back in a finally block.
 */
package com.bririlin.appstudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.activities.AppStudioSplashActivity;
import com.bririlin.appstudio.activities.AppStudioStoreActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserPublication;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.AppStudioLoginPage;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginAndPublicationsTest {
    /**
     * Address the local server accepts together with the password "secret123"; the tests use
     * "wrong" to get a refused login.
     */
    private static final String EMAIL = "reader@example.com";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        // Resetting after the server starts leaves the app logged out with no stored publications,
        // which every test here assumes.
        AppTestSupport.resetApp();
    }

    @Test
    public void welcomePageLogsInAgainstTheStandInAndOpensTheStore() {
        AppStudioSplashActivity splash = Robolectric.buildActivity(AppStudioSplashActivity.class).setup().get();
        // Without the first-launch flag set, the splash shows its login page once two seconds have
        // passed on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        View page = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(page instanceof AppStudioLoginPage);
        // The welcome page offers a skip to the store, which the dialog form in the other tests
        // does not check for.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_skip_to_store).getVisibility());

        login(splash, EMAIL, "secret123");

        assertEquals(EMAIL, AppStudioLoginHelper.getLoginEmail());
        // Publications are read from the separate publication database and come back in the
        // server's order: the first has a display name, the second a config URL on the local
        // server.
        List<UserPublication> pubs = UserPublication.all(AppStudio.getAppStudioInstance().getReadablePublicationDatabase());
        assertEquals("City Weekly", pubs.get(0).displayName);
        assertEquals("http://127.0.0.1:8765/pub2/config.json", pubs.get(1).url);
        assertEquals(AppStudioStoreActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After a login from the welcome page, the splash starts the store and finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginDialogChecksItsFieldsSendsNothingOfflineAndOpensTheServicePage() {
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        AppTestSupport.idle();
        shadowOf(store).clickMenuItem(R.id.switch_publication);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.login_email);
        EditText password = dialog.findViewById(R.id.login_password);
        TextView button = dialog.findViewById(R.id.login_button);

        // An address with no domain part is refused before any request is sent, and the error is
        // set on the email field only.
        login(dialog.getWindow().getDecorView(), "reader@", "secret123");
        assertEquals(store.getString(R.string.invalid_email_format), email.getError().toString());
        assertNull(password.getError());

        // Errors are cleared between attempts so that each check sees only the error from the
        // attempt just made.
        email.setError(null);
        login(dialog.getWindow().getDecorView(), EMAIL, "");
        assertNull(email.getError());
        assertEquals(store.getString(R.string.empty_field), password.getError().toString());
        // The button still reads "log in", which shows that an empty password started no request.
        assertEquals(store.getString(R.string.log_in), button.getText().toString());

        ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected, so the next attempt with valid fields must not
        // send a request.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        password.setError(null);
        login(dialog.getWindow().getDecorView(), EMAIL, "secret123");
        assertNull(password.getError());
        assertEquals(store.getString(R.string.log_in), button.getText().toString());
        assertFalse(AppStudioLoginHelper.isLogin());
        // Offline, the dialog stays open with no field error and the user stays logged out.
        assertTrue(dialog.isShowing());

        // Both links open the same login service page; the loop reads the two started intents in
        // the order they were clicked.
        dialog.findViewById(R.id.login_register).performClick();
        dialog.findViewById(R.id.login_forgot_password).performClick();
        for (int i = 0; i < 2; i++) {
            Intent web = shadowOf(store).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(store.getString(R.string.appstudio_login_service), web.getStringExtra(WebViewActivity.EXTRA_KEY_URL));
        }
    }

    @Test
    public void refusedLoginShowsTheFailureAndRestoresTheButton() {
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        AppTestSupport.idle();
        shadowOf(store).clickMenuItem(R.id.switch_publication);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        login(dialog.getWindow().getDecorView(), EMAIL, "wrong");

        // Refused credentials give a toast, put the button text back and leave the dialog open so
        // the user can try again.
        assertEquals(store.getString(R.string.util_login_invalid_credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(store.getString(R.string.log_in), ((TextView) dialog.findViewById(R.id.login_button)).getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(AppStudioLoginHelper.isLogin());
    }

    @Test
    public void switchingPublicationLogsInFirstThenMovesToTheOtherDatabaseAndBack() {
        AppStudio core = AppStudio.getAppStudioInstance();
        core.initializeApplication(); // as the splash does
        // Initialising and refreshing by hand does what the splash would do, so the store opens on
        // the default publication's two issues.
        core.getApplicationConfigManager().requestRefreshApplicationConfig();
        AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class).setup().get();
        AppTestSupport.idle();
        assertEquals(List.of("cw-2024-06", "cw-2024-05"), AppTestSupport.shownIssues(store));
        // A last-viewed issue is recorded for the first publication, so that the switch back can
        // show it was kept for that publication.
        core.getApplicationConfigManager().setLastViewedIssueIdentifier(store, core.getWritableDatabase(), "cw-2024-05");

        // While logged out, the menu item first shows the login dialog; once the login succeeds,
        // the dialog closes and the publication list appears.
        shadowOf(store).clickMenuItem(R.id.switch_publication);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        login(login.getWindow().getDecorView(), EMAIL, "secret123");
        assertFalse(login.isShowing());
        // Picking the second entry switches to that publication's database, which has one issue
        // and no last-viewed issue of its own.
        pick(1);
        assertEquals(List.of("gm-2024-spring"), AppTestSupport.shownIssues(store));
        assertNull(core.getApplicationConfigManager().getLastViewedIssueIdentifier(store, core.getReadableDatabase()));

        // Now that the user is logged in, the menu item goes straight to the publication list,
        // which pick asserts is showing.
        shadowOf(store).clickMenuItem(R.id.switch_publication);
        pick(0);
        assertEquals(List.of("cw-2024-06", "cw-2024-05"), AppTestSupport.shownIssues(store));
        // Back on the first publication, its last-viewed issue is still there.
        assertEquals("cw-2024-05", core.getApplicationConfigManager().getLastViewedIssueIdentifier(store, core.getReadableDatabase()));
    }

    @Test
    public void readerMenuLogsInThroughTheDialogAndLogsOut() throws Exception {
        AppTestSupport.installIssue("cw-2024-05");
        PageViewActivity reader = AppTestSupport.openReader("cw-2024-05").get();
        TextView account = reader.findViewById(R.id.account_text);
        // When logged out, the account section offers only "Log in".
        assertEquals("Log in", account.getText().toString());

        tapAccount(reader);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        login(dialog.getWindow().getDecorView(), EMAIL, "secret123");
        assertFalse(dialog.isShowing());
        // After a login, the section shows the email, three spaces and "Log out".
        assertEquals(EMAIL + "   Log out", account.getText().toString());

        // A second tap logs out and empties the publication database; the reader stays open.
        tapAccount(reader);
        assertFalse(AppStudioLoginHelper.isLogin());
        assertTrue(UserPublication.all(AppStudio.getAppStudioInstance().getReadablePublicationDatabase()).isEmpty());
        assertEquals("Log in", account.getText().toString());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void multiPublicationRefreshKeepsAddsAndDeletesPublicationsAndTheMenuBrowsesThem() throws Exception {
        boolean multiPub = Constants.ENABLE_MULTI_PUB;
        Constants.ENABLE_MULTI_PUB = true;
        try {
            AppStudio core = AppStudio.getAppStudioInstance();
            SQLiteDatabase db = core.getWritableDatabase();
            // The server's publication list is expected to keep pub1 and drop pub9, so one row is
            // made for each.
            ApplicationConfig kept = publication(db, "pub1");
            ApplicationConfig gone = publication(db, "pub9");
            // The issue has the same published date as the issue of the added pub2. If pub9's
            // issues survived the refresh, this issue would compete with that one in the featured
            // list.
            Issue goneIssue = new Issue(); // dated as the added pub2's issue
            goneIssue.identifier = "old-2024-spring";
            goneIssue.config = gone;
            goneIssue.publishedDate = Date.from(Instant.parse("2024-03-20T09:00:00Z"));
            goneIssue.save(db);
            core.initializeApplication(); // as the splash does
            AppTestSupport.refreshConfig();

            List<ApplicationConfig> configs = ApplicationConfig.allConfigs(db);
            // After the refresh there are two configs: pub1 keeps its _id and gains its display
            // name, and pub2 is added as organization/name, while pub9 is gone.
            assertEquals(2, configs.size());
            assertEquals(kept._id, configs.get(0)._id);
            assertEquals("City Weekly", configs.get(0).displayName);
            assertEquals("bririlin/pub2", configs.get(1).identifier);
            ActivityController<FeaturedManagerActivity> featured = Robolectric.buildActivity(FeaturedManagerActivity.class).setup();
            AppTestSupport.idle();
            // The featured screen shows the newest issue of each remaining publication and nothing
            // of the removed one.
            assertEquals(List.of("cw-2024-06", "gm-2024-spring"), AppTestSupport.shownIssues(featured.get()));
            assertEquals(View.VISIBLE, featured.get().findViewById(R.id.featured_section).getVisibility());

            PublicationInfo read = new PublicationInfo(); // what the reader records for the issue it opens
            read.id = configs.get(1)._id;
            read.displayName = configs.get(1).displayName;
            // With a last-viewed publication recorded, the featured screen offers the browse
            // section.
            core.getApplicationConfigManager().setLastViewedPublicationInfo(read);
            // Pausing and resuming runs the screen's resume again, after the last-viewed
            // publication has changed.
            featured.pause().resume();
            assertEquals(View.VISIBLE, featured.get().findViewById(R.id.browse_section).getVisibility());
            featured.get().findViewById(R.id.browse_section).performClick();
            // The browse click's next activity is read only after half a second on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent browse = shadowOf(featured.get()).getNextStartedActivity();
            // The store intent carries the config id of the recorded publication, and the store
            // built from it shows only that publication's issue.
            assertEquals(read.id.longValue(), browse.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1));
            AppStudioStoreActivity store = Robolectric.buildActivity(AppStudioStoreActivity.class, browse).setup().get();
            assertEquals(List.of("gm-2024-spring"), AppTestSupport.shownIssues(store));
        } finally {
            Constants.ENABLE_MULTI_PUB = multiPub;
        }
    }

    private static ApplicationConfig publication(SQLiteDatabase db, String name) throws Exception {
        ApplicationConfig config = new ApplicationConfig();
        config.organization = "bririlin";
        config.name = name;
        // The identifier is set from organization and name before the row is saved.
        config.setIdentifier();
        config.save(db);
        return config;
    }

    /** Taps the left menu's account section and waits out the drawer's closing. */
    private static void tapAccount(Activity activity) {
        activity.findViewById(R.id.account_section).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Picks an entry of the publication list that is showing, and lets the switch and refresh finish. */
    private static void pick(int index) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the list did not open, instead of clicking on a stale dialog.
        assertTrue(list.isShowing());
        shadowOf(list).clickOnItem(index);
        AppTestSupport.idle();
    }

    private static void login(Activity activity, String email, String password) {
        // Uses the activity's decor view as the root, so the form is found wherever the page
        // places it.
        login(activity.getWindow().getDecorView(), email, password);
    }

    /** Types the credentials into the login form under root, taps its button and lets the request finish. */
    private static void login(View root, String email, String password) {
        ((EditText) root.findViewById(R.id.login_email)).setText(email);
        ((EditText) root.findViewById(R.id.login_password)).setText(password);
        // Idling after the click lets the login request and its result handling finish before the
        // caller checks the outcome.
        root.findViewById(R.id.login_button).performClick();
        AppTestSupport.idle();
    }
}
