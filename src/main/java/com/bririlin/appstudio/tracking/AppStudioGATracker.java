/*
 * Reports the app's analytics events: each public track method turns its arguments into one
 * sendEvent call with a fixed event name, and the subclass decides where the event goes. Issues
 * are reduced to their identifier by id, which yields null for a null issue, so callers may pass
 * null issues and pages. The static gaEnabled flag is shared by every tracker, but none of the
 * track methods here read it.
 */
package com.bririlin.appstudio.tracking;

import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * Analytics events of the app. Each track method reports one named event with its values through
 * sendEvent; a trailing int is the page index.
 */
public abstract class AppStudioGATracker {

    /**
     * Analytics switch, on by default so the tracking paths run.
     */
    public static boolean gaEnabled = true;

    /**
     * Returns the shared static flag, so switching it off affects all trackers at once; the track
     * methods still send events regardless of its value.
     */
    public static boolean isGAEnabled() {
        return gaEnabled;
    }

    /**
     * Reports one event.
     *
     * @param name   event or screen name
     * @param values its values, in the order of the track method's parameters
     */
    protected abstract void sendEvent(String name, Object... values);

    /**
     * The page number arrives as a String and is passed on unchanged, unlike the int page index of
     * the other events; a null page gives a null page identifier.
     */
    public void trackArticlesPage(Issue issue, Page page, String pageNumber) {
        sendEvent("ArticlesPage", id(issue), page == null ? null : page.getIdentifier(), pageNumber);
    }

    public void trackDeleteBookmarkEvent(Issue issue) {
        sendEvent("DeleteBookmark", id(issue));
    }

    public void trackAddBookmarkEvent(Issue issue, int pageIndex) {
        sendEvent("AddBookmark", id(issue), pageIndex);
    }

    public void trackAddNoteEvent(Issue issue, int pageIndex) {
        sendEvent("AddNote", id(issue), pageIndex);
    }

    /**
     * Uses the same "AddNote" name as the issue overload but with a different layout: issue
     * identifier taken from the page's issue, then the page identifier instead of an index. A null
     * page makes both values null.
     */
    public void trackAddNoteEvent(Page page) {
        sendEvent("AddNote", page == null ? null : id(page.getIssue()), page == null ? null : page.getIdentifier());
    }

    public void trackDeleteNoteEvent(Issue issue) {
        sendEvent("DeleteNote", id(issue));
    }

    /**
     * @param requestCode PageViewActivity.REQUEST_CODE_SHARE_BY_EMAIL (shared by email) or
     *                    REQUEST_CODE_SHARE_BY_INTENT (shared through the share intent)
     */
    public void trackShareEvent(Issue issue, int requestCode, int pageIndex) {
        // Any code other than REQUEST_CODE_SHARE_BY_EMAIL, including unknown ones, is reported as
        // "share_intent"; for example, the email code gives (issue id, "email", pageIndex).
        sendEvent("Share", id(issue), requestCode == PageViewActivity.REQUEST_CODE_SHARE_BY_EMAIL ? "email" : "share_intent", pageIndex);
    }

    public void trackEmailOnPageLinkEvent(Issue issue, int pageIndex) {
        sendEvent("EmailOnPageLink", id(issue), pageIndex);
    }

    public void trackPlayVideoEvent(Issue issue, String url, String pageIdentifier, int pageIndex, int elapsedMillis) {
        // Values go out in parameter order: issue id, url, page identifier, page index, then
        // elapsed milliseconds.
        sendEvent("PlayVideo", id(issue), url, pageIdentifier, pageIndex, elapsedMillis);
    }

    public void trackZoomImageEvent(Issue issue, String imagePath, int pageIndex) {
        sendEvent("ZoomImage", id(issue), imagePath, pageIndex);
    }

    public void trackGeoLocationEvent(Issue issue, String geoPoint, int pageIndex) {
        sendEvent("GeoLocation", id(issue), geoPoint, pageIndex);
    }

    public void trackLocalLinkEvent(Issue issue, String resource, int pageIndex) {
        sendEvent("LocalLink", id(issue), resource, pageIndex);
    }

    public void trackScreenShotWidgetEvent(Issue issue, int pageIndex) {
        sendEvent("ScreenShotWidget", id(issue), pageIndex);
    }

    public void trackPopupWidgetEvent(Issue issue, String config, int pageIndex) {
        sendEvent("PopupWidget", id(issue), config, pageIndex);
    }

    public void trackHotSpotWidgetEvent(Issue issue, String config, int pageIndex) {
        sendEvent("HotSpotWidget", id(issue), config, pageIndex);
    }

    public void trackFlipWidgetEvent(Issue issue, String config, int pageIndex) {
        sendEvent("FlipWidget", id(issue), config, pageIndex);
    }

    public void trackReportingWidgetEvent(Issue issue, String widgetType, String widgetName, int pageIndex) {
        sendEvent("ReportingWidget", id(issue), widgetType, widgetName, pageIndex);
    }

    public void trackExternalWebLinkEvent(Issue issue, String url, int pageIndex) {
        sendEvent("ExternalWebLink", id(issue), url, pageIndex);
    }

    /**
     * No values follow the name, so sendEvent receives an empty array.
     */
    public void trackPrivacyPage() {
        sendEvent("PrivacyPage");
    }

    /**
     * Takes the identifier directly, so no null mapping through id happens here.
     */
    public void trackIssueOpenedEvent(String issueIdentifier) {
        sendEvent("IssueOpened", issueIdentifier);
    }

    public void trackDownloadCancelledEvent(Issue issue) {
        sendEvent("DownloadCancelled", id(issue));
    }

    private static String id(Issue issue) {
        return issue == null ? null : issue.identifier;
    }
}
