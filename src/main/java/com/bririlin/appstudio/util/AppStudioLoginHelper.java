/*
 * Logs in by sending email:password as Basic credentials to the publications server through
 * DownloadPublicationsCommand, parses the returned publication list, stores it in the publication
 * database and the email in the login preferences, then announces the result. The logged-in state
 * is only whether that email preference exists, so logout removes it, empties the publication
 * table and sends SUBSCRIPTION_LOGOUT. showLoginDialog records its activity and a follow-up flag
 * in static fields that handleLoginSuccess reads and resets, so only the most recent dialog's
 * request is honoured.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.LayoutInflater;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.command.DownloadPublicationsCommand;
import com.bririlin.appstudio.db.UserPublication;
import com.bririlin.appstudio.view.AppStudioLoginDialogView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The AppStudio account: login against the publications server, the stored login and the user's
 * publication list (kept in the publication database).
 * <p>
 * The login result is announced on the EventCentre: "ACTION_LOGIN_SUCCESS" (the login page
 * dismisses itself), or "ACTION_LOGIN_FAILURE" with the text to show under "MESSAGE" (the login
 * page shows it and restores its login button).
 */
public class AppStudioLoginHelper {

    private static final String TAG = AppStudioLoginHelper.class.getSimpleName();

    public static final String EVENT_LOGIN_SUCCESS = "ACTION_LOGIN_SUCCESS";
    public static final String EVENT_LOGIN_FAILURE = "ACTION_LOGIN_FAILURE";
    public static final String EVENT_LOGOUT = "SUBSCRIPTION_LOGOUT";
    public static final String KEY_MESSAGE = "MESSAGE";

    private static final String PREF_LOGIN_EMAIL = "login_email";

    /** Activity of the last login dialog, and whether it asked for the publication list after login. */
    private static WeakReference<Activity> sDialogActivity;
    private static boolean sShowPublicationsAfterLogin;

    /**
     * Logged in exactly when an email is stored; no token or expiry is checked.
     */
    public static boolean isLogin() {
        return getLoginEmail() != null;
    }

    /**
     * @return the email of the stored login, or null when logged out
     */
    public static String getLoginEmail() {
        return getPreferences().getString(PREF_LOGIN_EMAIL, null);
    }

    /**
     * Shows the login dialog.
     *
     * @param thenShowPublications open the publication list after a successful login
     */
    public static void showLoginDialog(Activity activity, boolean thenShowPublications) {
        // A weak reference keeps a pending login from holding a finished activity; each call
        // overwrites the previous dialog's activity and flag.
        sDialogActivity = new WeakReference<Activity>(activity);
        sShowPublicationsAfterLogin = thenShowPublications;
        AppStudioLoginDialogView view = (AppStudioLoginDialogView) LayoutInflater.from(activity)
                .inflate(R.layout.login_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.util_login_title)
                .setView(view);
        view.showAlertDialog(builder);
    }

    /**
     * Lists the user's publications; picking one switches the app to it.
     */
    public static void showPublicationList(Activity activity) {
        // The list is read once and captured as final, so click positions below index into the
        // same list that built the names.
        final List<UserPublication> publications =
                UserPublication.all(AppStudio.getAppStudioInstance().getReadablePublicationDatabase());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.util_publications_title)
                .setNegativeButton(android.R.string.cancel, null);
        // With no publications the dialog shows only a message and the cancel button.
        if (publications.isEmpty()) {
            builder.setMessage(R.string.util_publications_empty);
        } else {
            String[] names = new String[publications.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = publications.get(i).displayName;
            }
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position in names, built in list order, so tapping the second
                    // name gives which 1 and switches to the second publication's url.
                    AppStudio.getAppStudioInstance().switchPublication(publications.get(which).url);
                }
            });
        }
        builder.show();
    }

    /**
     * Logs in with Basic auth against the publications server (string publications_url). Must be
     * called on the main thread.
     */
    public static void handleAppStudioLogin(final String email, String password, final Context context) {
        // NO_WRAP keeps the encoded credentials on one line without a trailing newline.
        String encoded = Base64.encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        URI uri = URI.create(context.getString(R.string.publications_url));
        new DownloadPublicationsCommand(context, uri, new DownloadPublicationsCommand.DownloadPublicationsHandler() {
            @Override
            public void handleSuccess(String result) {
                try {
                    // A success with an empty publications array still logs in; a body that is not
                    // the expected JSON is reported as the default error instead.
                    handleLoginSuccess(email, parsePublications(result));
                } catch (JSONException e) {
                    Log.w(TAG, "Invalid publications response", e);
                    handleLoginFailure(context.getString(R.string.httpclient_error_default));
                }
            }

            @Override
            public void handleFailure(int statusCode, String result) {
                Log.w(TAG, "Login failed with status " + statusCode);
                // HTTP_FAILURE passes the command's result text on as the message; 401 and 403
                // mean wrong credentials; any other status, such as 500, shows the default error.
                if (statusCode == DownloadPublicationsCommand.HTTP_FAILURE) {
                    handleLoginFailure(result);
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    handleLoginFailure(context.getString(R.string.util_login_invalid_credentials));
                } else {
                    handleLoginFailure(context.getString(R.string.httpclient_error_default));
                }
            }

            // Cancellation and progress are ignored, so a cancelled login sends neither success
            // nor failure.
            @Override
            public void handleCancelled() {
            }

            @Override
            public void handleProgress(Parcelable result) {
            }
        }).execute(encoded);
    }

    /**
     * Clears the stored login and publications.
     */
    public static void logout(Context context) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // isLogin returns false right after this line.
        getPreferences().edit().remove(PREF_LOGIN_EMAIL).apply();
        // Replacing with an empty list clears every stored publication.
        UserPublication.replaceAll(AppStudio.getAppStudioInstance().getWritablePublicationDatabase(),
                new ArrayList<UserPublication>());
        AppStudioCore.getEventCentre().send(EVENT_LOGOUT);
    }

    /**
     * Parses {"publications":[{"displayName": ..., "production": config URL}, ...]}.
     */
    private static List<UserPublication> parsePublications(String body) throws JSONException {
        // getJSONArray and getString throw when a key is missing, so one entry without displayName
        // or production fails the whole login instead of being skipped.
        JSONArray array = new JSONObject(body).getJSONArray("publications");
        List<UserPublication> publications = new ArrayList<UserPublication>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            UserPublication publication = new UserPublication();
            publication.displayName = item.getString("displayName");
            publication.url = item.getString("production");
            publications.add(publication);
        }
        return publications;
    }

    /**
     * Publications and email are stored before the success event, so listeners already see the
     * logged-in state and the new list.
     */
    private static void handleLoginSuccess(String email, List<UserPublication> publications) {
        SQLiteDatabase db = AppStudio.getAppStudioInstance().getWritablePublicationDatabase();
        UserPublication.replaceAll(db, publications);
        getPreferences().edit().putString(PREF_LOGIN_EMAIL, email).apply();
        AppStudioCore.getEventCentre().send(EVENT_LOGIN_SUCCESS);

        Activity activity = sDialogActivity == null ? null : sDialogActivity.get();
        boolean showPublications = sShowPublicationsAfterLogin;
        // The static dialog state is reset before the list may open, so a later login without a
        // dialog cannot reuse this request.
        sDialogActivity = null;
        sShowPublicationsAfterLogin = false;
        // Skips the list when it was not requested, the activity has been collected, or it is
        // finishing.
        if (showPublications && activity != null && !activity.isFinishing()) {
            showPublicationList(activity);
        }
    }

    private static void handleLoginFailure(String message) {
        Bundle data = new Bundle();
        data.putString(KEY_MESSAGE, message);
        AppStudioCore.getEventCentre().send(EVENT_LOGIN_FAILURE, data);
    }

    private static SharedPreferences getPreferences() {
        // Uses the application instance rather than a caller's context, so it works from static
        // code with no context argument.
        return SharedPreferencesHelper.getLoginPreferences(AppStudioCoreApplication.sInstance);
    }
}
