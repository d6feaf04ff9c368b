/*
 * A ViewPager that shows the pages of one issue through an adapter and acts as the delegate for
 * the embedded web views. It turns their requests into page moves, audio and video playback,
 * external intents and analytics events. An activity must first call one of the
 * initializeWithIssue overloads, which loads the issue and installs the adapter; most other
 * methods then read the current page or index from that adapter. Page selection is classified here
 * and passed, with completion notices, to one registered listener, and back navigation reads page
 * identifiers from the HistoryManager taken from the core singleton. Links act differently by
 * host: a page-view activity moves within the pager or reloads another issue, while a
 * table-of-contents activity mostly finishes and returns the target as its activity result.
 */
package com.bririlin.appstudio.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.ImageViewActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SlideShowActivity;
import com.bririlin.appstudio.activities.TocViewActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PageEmailShare;
import com.bririlin.appstudio.util.QASPermission;
import com.bririlin.appstudio.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One of mParentActivity and mTocActivity is set, by whichever initializeWithIssue overload runs,
 * and many methods branch on which of them is non-null.
 */
public class AppStudioViewPager extends ViewPager implements AppStudioWebView.AppStudioWebViewDelegate {
  private static final String TAG = AppStudioViewPager.class.getSimpleName();

  /**
   * Cached handle; always read it through getDb, which reopens it when it is missing or closed.
   */
  private SQLiteDatabase mDb;

  /**
   * Issue being displayed; hyperlinks compare its _id with the target page's issue to choose
   * between moving in this pager and switching issues.
   */
  protected Issue mIssue;

  /**
   * Null until initializeWithIssue runs; several methods dereference it without a check, so they
   * must not be called before then.
   */
  protected AppStudioViewPagerAdapter mPagerAdapter;

  /**
   * Only one listener is held; a later call to setOnChangedPageListener replaces the earlier one.
   */
  private OnChangedPageListener mOnChangedPageListener;

  /**
   * Assigned only in onFinishInflate; onBackPressed and clearHistory depend on it.
   */
  private HistoryManager historyManager;

  private PageViewActivity mParentActivity;

  private TocViewActivity mTocActivity;

  /**
   * Wall-clock milliseconds of the last html5video play report, 0 until one arrives; later reports
   * measure elapsed time from it.
   */
  private long mHtml5VideoStartTime = 0;

  /**
   * Set each time startVideoPlayActivity launches a player and exposed through getVideoStartTime.
   */
  private long mVideoStartTime = 0;

  private String mWebVideoUrl = null;

  /**
   * onChangePage gets the direction of a new selection; onChangedPage gets the arrived page
   * together with its history flags once the move is finished.
   */
  public interface OnChangedPageListener {
    void onChangedPage(Page page, int arrivePageIndex, boolean isFromHistory, boolean noteHistory);

    void onChangePage(PageChangeType pageChangeType);
  }

  /**
   * Direction relative to the previous index; the JUMP values mean a move of more than one page.
   */
  public enum PageChangeType {
    FIRST_SELECTION, LEFT, RIGHT, JUMP_LEFT, JUMP_RIGHT
  }

  public AppStudioViewPager(Context context) {
    super(context);
  }

  public AppStudioViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    // With no adapter or no current web view, the pager is allowed to intercept, so pages without
    // a web view still swipe.
    boolean shouldIntercept = true;
    if (mPagerAdapter != null) {
      AppStudioWebView webView = mPagerAdapter.currentWebView();
      if (webView != null) {
        // The web view can veto the gesture while it still wants to scroll its own content; the
        // pager then never intercepts it.
        shouldIntercept = webView.appCanScroll();
      }
    }

    /* don't let the pager intercept touch events if the web view doesn't yet want to give up control */
    if (shouldIntercept) {
      // Guard against exceptions thrown by the pager internals
      try {
        // Even when the web view allows it, the base ViewPager makes the final decision.
        shouldIntercept = super.onInterceptTouchEvent(ev);
      } catch (Throwable t) {
        // A failure inside ViewPager counts as not intercepting, so the event goes on to the child
        // instead of crashing the touch dispatch.
        shouldIntercept = false;
        Log.w(TAG, "Problem in view pager internals touch handling : " + t.getMessage());
      }
    }

    return shouldIntercept;
  }

  @Override
  public void receivedJavascriptNotification(String message) {
    if (mParentActivity != null) {
      mParentActivity.cancelPendingToggleActionBar();
    }
  }


  public void setOnChangedPageListener(OnChangedPageListener listener) {
    this.mOnChangedPageListener = listener;
  }

  /**
   * Returns the cached handle while it is open, otherwise fetches a new readable database from the
   * core singleton.
   */
  protected SQLiteDatabase getDb() {
    if (mDb == null || !mDb.isOpen()) {
      mDb = AppStudioCore.getInstance().getReadableDatabase();
    }
    return mDb;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    historyManager = AppStudioCore.getInstance().getHistoryManager();
  }

  /**
   * Only a page-view host reacts; the toggle is delayed so receivedJavascriptNotification can
   * still cancel it.
   */
  public void handleSimpleTap() {
    if (mParentActivity != null) {
      mParentActivity.requestToggleActionBarDelayed(500);
    }

  }

  public boolean isTocActivity() {
    return mTocActivity != null;
  }

  /**
   * Without a page-view activity this assumes the table-of-contents activity is set, and passes
   * true to its toggle request.
   */
  public void hideActionBar() {
    if (mParentActivity != null) {
      mParentActivity.requestHideActionBarDelayed(500);
    } else {
      mTocActivity.requestToggleActionBarDelayed(500, true);
    }
  }

  public void showActionBar() {
    // Only the table-of-contents host reacts, passing false where hideActionBar passes true.
    if (mTocActivity != null) {
      mTocActivity.requestToggleActionBarDelayed(500, false);
    }
  }

  public void highlightSearchTerm(String searchTerm) {
    // Needs the adapter; does nothing when there is no current web view.
    AppStudioWebView webView = mPagerAdapter.currentWebView();
    if (webView != null) {
      webView.highlightSearchTerm(searchTerm);
    }
  }

  public void handleAnchor(String anchor) {
    AppStudioWebView webView = mPagerAdapter.currentWebView();
    if (webView != null) {
      webView.handleAnchor(anchor);
    }
  }

  /**
   * deltaPage is old minus new. For example, 3 to 4 gives -1 and RIGHT, 3 to 7 gives -4 and
   * JUMP_RIGHT, 3 to 2 gives 1 and LEFT, 3 to 0 gives 3 and JUMP_LEFT, and an old index of -1
   * gives FIRST_SELECTION. Equal indexes match no branch, so the listener receives null.
   */
  protected void onPageSelected(int oldPageIndex, int newPageIndex) {
    if (mOnChangedPageListener != null) {
      PageChangeType pageChangeType = null;

      int deltaPage = oldPageIndex - newPageIndex;

      if (oldPageIndex == -1) {
        pageChangeType = PageChangeType.FIRST_SELECTION;
      } else if (deltaPage == -1) {
        pageChangeType = PageChangeType.RIGHT;
      } else if (deltaPage < -1) {
        pageChangeType = PageChangeType.JUMP_RIGHT;
      } else if (deltaPage == 1) {
        pageChangeType = PageChangeType.LEFT;
      } else if (deltaPage > 1) {
        pageChangeType = PageChangeType.JUMP_LEFT;
      }

      mOnChangedPageListener.onChangePage(pageChangeType);
    }
  }

  /**
   * Does nothing without a listener.
   */
  protected void finishUpdate(Page arrivePage, int arrivePageIndex, boolean isFromHistory, boolean noteHistory) {
    if (mOnChangedPageListener != null) {
      mOnChangedPageListener.onChangedPage(arrivePage, arrivePageIndex, isFromHistory, noteHistory);
    }
  }

  public void updateAdapter(boolean noValidate) {
    // The adapter rebuilds its page list and returns the index to land on.
    int newPageIndex = mPagerAdapter.updatePagerAdapter(this, getDb(), noValidate);
    Page newPage = ((AppStudioViewPagerAdapter) getAdapter()).getPage(newPageIndex);
    // An empty page set has no page to reselect.
    if (newPage != null) {
      String pageIdentifier = newPage.getIdentifier();
      // Reselecting by identifier rather than by index goes through the adapter's page setter and
      // records the page in history, because noteHistory is true.
      this.setPageByIdentifier(pageIdentifier, true);
    }

    // Notified last, after the reselection, so ViewPager refreshes its views against the rebuilt
    // data.
    mPagerAdapter.notifyDataSetChanged();

  }

  /**
   * Must run before any method that uses mPagerAdapter or mIssue. It differs from the
   * table-of-contents overload only in the host field it sets and the false it passes to the
   * adapter.
   */
  public void initializeWithIssue(PageViewActivity activity, String issueIdentifier) {
    mParentActivity = activity;
    SQLiteDatabase db = getDb();
    this.mIssue = Issue.issueForIdentifier(db, issueIdentifier, true);
    mPagerAdapter = new AppStudioViewPagerAdapter(this, this.mIssue, db, false);
    this.setAdapter(mPagerAdapter);

    // A right-to-left issue opens on its last index, for example item 11 of a 12-page issue; other
    // directions keep ViewPager's default position.
    if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())) {
      this.setCurrentItem(mPagerAdapter.getCount() - 1);
    }
  }

  public void initializeWithIssue(TocViewActivity activity, String issueIdentifier) {
    mTocActivity = activity;
    SQLiteDatabase db = getDb();
    this.mIssue = Issue.issueForIdentifier(db, issueIdentifier, true);
    // Passes true as the final adapter argument, where the page-view overload passes false.
    mPagerAdapter = new AppStudioViewPagerAdapter(this, this.mIssue, db, true);
    this.setAdapter(mPagerAdapter);

    if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())) {
      this.setCurrentItem(mPagerAdapter.getCount() - 1);
    }
  }

  /**
   * The identifier from popAndPeekPageId is applied with noteHistory false, so going back does not
   * record a new history entry. It returns false when that identifier is null, so the caller can
   * handle back itself.
   */
  public boolean onBackPressed() {
    return setPageByIdentifier(historyManager.popAndPeekPageId(), false);
  }

  public void clearHistory() {
    historyManager.clearHistory();
  }

  public void stopInteractiveElements() {
    if (mPagerAdapter != null) {
      mPagerAdapter.stopInteractiveElements();
    }
  }

  public void startInteractiveElements() {
    if (mPagerAdapter != null) {
      mPagerAdapter.startInteractiveElements();
    }
  }

  public boolean isPagerAdapterAvailable() {
    return mPagerAdapter != null;
  }

  /**
   * Both setCurrentItem overloads give the adapter the target index before the base class moves,
   * which requires the adapter to be installed first.
   */
  @Override
  public void setCurrentItem(int item) {
    mPagerAdapter.noteTargetItem(item);
    super.setCurrentItem(item);
  }

  @Override
  public void setCurrentItem(int item, boolean smoothScroll) {
    mPagerAdapter.noteTargetItem(item);
    super.setCurrentItem(item, smoothScroll);
  }

  public void setCurrentPage(Page page) throws Exception {
    // The single-argument form always records the page in history.
    setCurrentPage(page, true);
  }

  public void setCurrentPage(final Page page, boolean noteHistory) throws Exception {
    mPagerAdapter.setCurrentPage(page, noteHistory, false);
  }

  public Page getCurrentPage() {
    return mPagerAdapter.getCurrentPage();
  }

  public int getCurrentPageIndex() {
    return mPagerAdapter.getCurrentPageIndex();
  }

  public boolean setPageByIdentifier(String pageIdentifier, boolean noteHistory) {
    return setPageByIdentifier(pageIdentifier, noteHistory, false);
  }

  /**
   * Returns false only for a null identifier; if the adapter throws, the error is logged and the
   * method still returns true.
   */
  public boolean setPageByIdentifier(String pageIdentifier, boolean noteHistory, boolean noFire) {
    boolean handled = true;

    if (pageIdentifier == null) {
      handled = false;
    } else {
      try {
        mPagerAdapter.setCurrentPageByIdentifier(pageIdentifier, noteHistory, noFire);
      } catch (Exception e) {
        Log.e(TAG, "Failed to set a page by identifier.", e);
      }
    }
    return handled;
  }

  @Override
  public void hyperlink(AppStudioWebView webView, String articleId) {
    // Links raised by a web view resolve within the current issue, using variation order 1 and no
    // anchor.
    hyperlink(articleId, 1, null);
  }

  private void hyperlink(String issueIdentifier, String articleId, int variationOrder, String anchor) {
    // Uses a fresh readable database from the core singleton rather than the cached handle.
    SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
    Issue targetIssue = Issue.issueForIdentifier(db, issueIdentifier, true);
    if (targetIssue != null) {
      // Only an issue whose state is 2 is navigated to; any other state shows the not-installed
      // toast, and an unknown identifier shows the not-available toast.
      if (targetIssue.getIssueState() == 2) {
        hyperlink(targetIssue, articleId, variationOrder, anchor);
      } else {
        handleLinkedIssueNotInstalled();
      }
    } else {
      handleLinkedIssueNotAvailable();
    }
  }

  public void handleLinkedIssueNotInstalled() {
    Toast.makeText(getContext(), R.string.issue_not_installed, Toast.LENGTH_LONG).show();
  }

  public void handleLinkedIssueNotAvailable() {
    Toast.makeText(getContext(), R.string.issue_not_available, Toast.LENGTH_LONG).show();
  }

  /**
   * Only for the table-of-contents host, since it dereferences mTocActivity. It finishes that
   * activity with the push-left-out animation for both enter and exit. The issue argument is null
   * when the target is in the same issue.
   */
  public void setActivityResult(String issue, String pageId, String anchor) {
    Intent returnIntent = new Intent();
    returnIntent.putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, issue);
    returnIntent.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageId);
    returnIntent.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ANCHOR_ID, anchor);
    mTocActivity.setResult(Activity.RESULT_OK, returnIntent);
    mTocActivity.finish();
    mTocActivity.overridePendingTransition(R.anim.push_left_out, R.anim.push_left_out);
  }

  /**
   * Looks up the page showing articleId in the current issue at the given variation and
   * orientation, then branches on same issue versus other issue and on host type. Every failure is
   * logged rather than thrown.
   */
  private void hyperlink(String articleId, int variationOrder, String anchor) {
    Content content = new Content();
    content.setIdentifier(articleId);
    content.setIssue(this.mIssue);

    try {
      // The orientation is taken from this view, so the same article can resolve to a different
      // page in portrait and in landscape.
      PageOrientation pageOrientation = PageOrientation.getPageOrientation(this);
      Page page = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, variationOrder);

      if (page == null) {
        // Try again with no issue to locate a similar page which has the target content
        content.setIssue(null);
        page = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, variationOrder);
      }

      if (page != null) {
        Issue targetIssue = page.getIssue();

        // Refreshed from the database before its _id and identifier are read below.
        targetIssue.refreshIfLazy(getDb());
        if (targetIssue._id.equals(this.mIssue._id)) {
          if (mParentActivity != null) {
            setCurrentPage(page, true);
          } else {
            // In the table-of-contents host, a link to the article already shown moves in place;
            // any other article is returned to the caller as a page result.
            String currentArticleId = getArticleId(((AppStudioViewPagerAdapter) getAdapter()).getPage(getCurrentPageIndex()));
            if (articleId.equals(currentArticleId)) {
              setCurrentPage(page, true);
            } else {
              setActivityResult(null, page.identifier, anchor);
            }
          }
        } else {
          if (mParentActivity != null) {
            // Another issue in the page-view host reloads the activity on that issue and page,
            // instead of moving within this pager.
            mParentActivity.reinitializeIssue(targetIssue.identifier, page.identifier);
          } else {
            setActivityResult(targetIssue.identifier, page.identifier, anchor);
          }

        }

        // The anchor goes to the adapter's current web view after the move or result has been
        // requested.
        if (!TextUtils.isEmpty(anchor)) {
          handleAnchor(anchor);
        }

      } else {
        Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
    }
  }

  /**
   * Same branching as the current-issue form, but the issue is fixed by the caller, there is no
   * fallback search, and the target's _id is compared without a refresh.
   */
  private void hyperlink(Issue targetIssue, String articleId, int variationOrder, String anchor) {
    Content content = new Content();
    content.setIdentifier(articleId);
    content.setIssue(targetIssue);
      try {
      PageOrientation pageOrientation = PageOrientation.getPageOrientation(this);
      Page targetPage = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, variationOrder);

      if (targetPage != null) {
        if (targetIssue._id.equals(mIssue._id)) {
          if (mParentActivity != null) {
            setCurrentPage(targetPage, true);
          } else {
            String currentArticleId = getArticleId(((AppStudioViewPagerAdapter) getAdapter()).getPage(getCurrentPageIndex()));
            if (articleId.equals(currentArticleId)) {
              setCurrentPage(targetPage, true);
            } else {
              setActivityResult(null, targetPage.identifier, anchor);
            }

          }
        } else {
          if (mParentActivity != null) {
            mParentActivity.reinitializeIssue(targetIssue.identifier, targetPage.identifier);
          } else {
            setActivityResult(targetIssue.identifier, targetPage.identifier, anchor);
          }
        }
        if (!TextUtils.isEmpty(anchor)) {
          handleAnchor(anchor);
        }
      } else {
        Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
    }
  }

  @Override
  public void audio(AppStudioWebView webView, String soundLocation) {
    Log.v(TAG, "Received audio request for asset: " + soundLocation);
    try {
      Context context = getContext();
      // The sound path is resolved relative to the current page's location before playback.
      String actualSoundLocation = getCurrentPage().resolveRelativePath(soundLocation, context, getDb());

      // Start playing the audio
      AudioControllerPlayer.playAudio(actualSoundLocation, mIssue, getCurrentPageIndex());
    } catch (Exception e) {
      Log.w(TAG, "Could not play audio asset " + soundLocation, e);
    }
  }

  @Override
  public void pauseAudio(AppStudioWebView webView) {
    AudioControllerPlayer.pauseMediaPlayer();
  }

  /**
   * Reads the optional JSON keys src, loop and action. With no action it plays. With toggle it
   * plays only when nothing is playing. Any other action pauses: the named source when src is
   * non-empty, otherwise the player as a whole. For example, action toggle while audio is playing
   * pauses that src. Malformed JSON, or JSON that is not an object, is logged.
   */
  @Override
  public void inlineAudio(String params) {
    try {
      JSONObject paramsJSONObj = (JSONObject) new JSONTokener(params).nextValue();

      String soundLocation = null;
      if (paramsJSONObj.has("src")) {
        soundLocation = paramsJSONObj.getString("src");
        if (soundLocation != null && soundLocation.length() > 0) {
          soundLocation = getCurrentPage().resolveRelativePath(soundLocation, getContext(), getDb());
        }
      }

      boolean shouldLoop = false;
      if (paramsJSONObj.has("loop")) {
        shouldLoop = paramsJSONObj.getBoolean("loop");
      }

      boolean shouldPlay = true;
      if (paramsJSONObj.has("action")) {
        String action = paramsJSONObj.getString("action");
        shouldPlay = ("play".equalsIgnoreCase(action) || ("toggle".equalsIgnoreCase(action) && (!AudioControllerPlayer.isPlaying())));
      }

      if (shouldPlay) {
        AudioControllerPlayer.playAudioIfNotAlreadyPlaying(soundLocation, shouldLoop, mIssue, getCurrentPageIndex());
      } else {
        if (soundLocation != null && soundLocation.length() > 0) {
          AudioControllerPlayer.pauseMediaPlayer(soundLocation);
        } else {
          AudioControllerPlayer.pauseMediaPlayer();
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "Could not handle inline audio: " + params, t);
    }
  }

  @Override
  public void openImage(AppStudioWebView webView, String imagePath) {
    Log.v(TAG, "Received image request for asset: " + imagePath);

    try {
      Context context = getContext();

      String actualImageLocation;
      // Absolute http or https URLs pass through unchanged; every other path is resolved relative
      // to the current page.
      if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
        actualImageLocation = imagePath;
      } else {
        actualImageLocation = getCurrentPage().resolveRelativePath(imagePath, context, getDb());
      }

      Intent intent = new Intent(context, ImageViewActivity.class);
      intent.putExtra(ImageViewActivity.EXTRA_KEY_IMAGE_PATH, actualImageLocation);

      // show image
      context.startActivity(intent);

      // Tracking runs only after the viewer activity has started without throwing.
      if (AppStudioGATracker.isGAEnabled()) {
        /* Do a U.A. tracking */
        AppStudioCore.getInstance().getGATracker().trackZoomImageEvent(mIssue, actualImageLocation, this.getCurrentPageIndex());
      }
    } catch (Exception e) {
      Log.e(TAG, "Could not show image " + imagePath, e);
    }
  }

  @Override
  public void geoLocation(AppStudioWebView webView, String geoPoint) {
    Log.v(TAG, "Received geolocation request.");

    Intent intent = new Intent(getContext(), WebViewActivity.class);
    // The geo point is appended to the maps query as given and opened in the in-app web view
    // activity.
    String url = "http://maps.google.co.uk/maps?q=" + geoPoint;
    intent.putExtra(WebViewActivity.EXTRA_KEY_URL, url);
    getContext().startActivity(intent);

    if (AppStudioGATracker.isGAEnabled()) {
      /* Do a U.A. tracking */
      AppStudioCore.getInstance().getGATracker().trackGeoLocationEvent(mIssue, geoPoint, this.getCurrentPageIndex());
    }
  }

  /**
   * Reached after a permission request; only the storage request code continues to the screenshot,
   * and other codes are ignored.
   */
  public void proceedAfterPermission(int code) {
    if(code == PageViewActivity.REQUEST_PERMISSION_STORAGE){
        takeScreenshotAfterPermissions();
    }
  }

  @Override
  public void localResource(AppStudioWebView webView, String localResource) {
    try {
      SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
      Context context = getContext();
      String resourcePath = getCurrentPage().resolveRelativePath(localResource, context, db);

      // Extension examples: /a/b/page.html gives html, /a/b/file. gives an empty string because
      // the period is the last character, and a path with no period also gives an empty string.
      int periodIndex = resourcePath.lastIndexOf(".");
      String extension = "";
      if (periodIndex != -1 && periodIndex != resourcePath.length() - 1) {
        // extract the extension
        extension = resourcePath.substring(periodIndex + 1);
      }

      if ("html".equalsIgnoreCase(extension)) {
        // HTML resources open in the in-app web view as a file URL; a missing file only shows a
        // toast.
        File htmlFile = new File(resourcePath);
        if (htmlFile.exists()) {
          String urlPath = htmlFile.toURI().toURL().toExternalForm();
          Intent intent = new Intent(getContext(), WebViewActivity.class);
          intent.putExtra(WebViewActivity.EXTRA_KEY_URL, urlPath);
          context.startActivity(intent);
        } else {
          Toast.makeText(context, R.string.error_local_resource_not_found, Toast.LENGTH_SHORT).show();
        }
      } else {
        File file = new File(resourcePath);
        // Other files are shared through a FileProvider whose authority is the package name plus
        // .provider, so the receiving app can read them.
        Uri resourceUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
        String url = resourceUri.toString();
        // The MIME type is inferred from the extension of the content URI string.
        String fileTypeExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(fileTypeExtension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
          if (mimeType.contains("video/")) {
              startVideoPlayActivity(resourceUri);
          } else {
              intent.setDataAndType(resourceUri, mimeType);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // A failure here or in starting the video player, including no app being able to
              // handle the intent, ends in the no-app toast.
              context.startActivity(intent);
          }
        } catch (Exception e) {
          Toast.makeText(context, R.string.error_local_resource_no_app_available, Toast.LENGTH_SHORT).show();
        }
      }

      // Tracking runs for both branches, including when the HTML file was missing or no app was
      // found.
      if (AppStudioGATracker.isGAEnabled()) {
        /* Do a U.A. tracking */
        AppStudioCore.getInstance().getGATracker().trackLocalLinkEvent(mIssue, localResource, getCurrentPageIndex());

      }
    } catch (Exception e) {
      Log.w(TAG, "Failed to open local resource: " + localResource, e);
    }
  }

  @Override
  public void handleMailTo(String uri) {
    // The recipient, subject and body from the mailto URI are copied into an ACTION_SEND intent.
    MailTo mailTo = MailTo.parse(uri);
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{
        mailTo.getTo()
    }).putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject()).putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

    try {
      getContext().startActivity(emailIntent);

      // Tracking happens only after the email app has started; any failure shows a dialog instead.
      if (AppStudioGATracker.isGAEnabled()) {
        /* Do a U.A. tracking */
        AppStudioCore.getInstance().getGATracker().trackEmailOnPageLinkEvent(mIssue, this.getCurrentPageIndex());
      }
    } catch (Throwable t) {
      Log.w(TAG, "A problem occurred trying to open the email app.", t);
      showFailedEmailDialog();
    }
  }

  public void showFailedEmailDialog() {
    new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.email_failed_title).setMessage(R.string.email_failed_message).setPositiveButton(R.string.ok, null).show();
  }

  @Override
  public Issue getIssue() {
    return this.mIssue;
  }

  @Override
  public String getPageIdentifier() {
    // Maps the current index back to that page's identifier through the adapter.
    return mPagerAdapter.getPage(this.getCurrentPageIndex()).getIdentifier();
  }

  @Override
  public int getPageNumber() {
    return this.getCurrentPageIndex();
  }

  /**
   * Returns the identifier of the page's first content. The result is null for a null page, for a
   * page without content, and when the refresh fails.
   */
  public String getArticleId(Page page) {
    String articleId = null;
    if (page != null) {
      SQLiteDatabase db = getDb();
      Content content = page.getFirstContent(db);
      if (content == null) {
        return articleId;
      }
      try {
        content.refreshIfLazy(db);
        articleId = content.getIdentifier();
      } catch (DatabaseException | NoSuchFieldException e) {
        Log.e(TAG,"getArticleId refresh error "+e);
      }

    }
    return articleId;
  }

  public Page getPage(String pageIdentifier) {
    SQLiteDatabase db = getDb();
    return Page.pageForIdentifier(db, pageIdentifier);
  }

  @Override
  public String getArticleId() {
    String articleId = null;
    if (mIssue != null) {
      if (mIssue.getLastViewedPageId() != null) {
        Page page = getPage(mIssue.getLastViewedPageId());
        if (page != null) {
          articleId = getArticleId(page);
        }
      }
    }
    return articleId;
  }

  @Override
  public void handleInlineVideo(String videoPath) {
    try {
      // Paths that are neither absolute nor starting with http are resolved relative to the
      // current page, for example clip.mp4 becomes an absolute file path.
      if (!videoPath.startsWith("/") && !videoPath.startsWith("http")) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        videoPath = getCurrentPage().resolveRelativePath(videoPath, getContext(), db);
      }

      // Absolute file paths become FileProvider content URIs, and anything else is parsed as a
      // remote URL.
      if (videoPath.startsWith("/")) {
        File file = new File(videoPath);
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
        startVideoPlayActivity(uri);
      } else {
          startVideoPlayActivity(Uri.parse(videoPath));
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to start video activity.", e);
    }
  }

  @Override
  public void handleShoppingList(String shoppingList) {
    return;
  }

  @Override
  public void handleTags(String tags) {
    return;
  }

  @Override
  public void html5ReplacementVideo(String videoUrl) {
    return;
  }

  @Override
  public void nextPage() {
    int newPageIndex = this.getCurrentPageIndex() + 1;
    // Does nothing when the adapter returns no page for the next index; otherwise the move is
    // recorded in history.
    Page page = mPagerAdapter.getPage(newPageIndex);
    if (page != null) {
      try {
        this.setCurrentPage(page);
      } catch (Exception e) {
        Log.w(TAG, "Failed to set page.", e);
      }
    }

  }

  @Override
  public void previousPage() {
    int newPageIndex = this.getCurrentPageIndex() - 1;
    // Same as nextPage, one index back.
    Page page = mPagerAdapter.getPage(newPageIndex);
    if (page != null) {
      try {
        this.setCurrentPage(page);
      } catch (Exception e) {
        Log.w(TAG, "Failed to set page.", e);
      }
    }
  }

  /**
   * Without articleId, index is a zero-based page index checked against the adapter's count, so
   * index 2 opens the third page. With articleId, index plus 1 becomes the variation order, so
   * index 0 or a missing index maps to variation 1. An issueId switches to the cross-issue lookup.
   */
  @Override
  public void navigateTo(String params) {
    if (params == null || params.length() == 0) {
      Log.w(TAG, "Could not process an empty navigateTo link");
      return;
    }

    try {
      JSONObject paramsJSONObj = (JSONObject) new JSONTokener(params).nextValue();

      String articleId = null;
      if (paramsJSONObj.has("articleId")) {
        articleId = paramsJSONObj.getString("articleId");
      }

      int targetPageIndex = 0;
      if (paramsJSONObj.has("index")) {
        targetPageIndex = paramsJSONObj.getInt("index");
      }

      String issueId = null;
      if (paramsJSONObj.has("issueId")) {
        issueId = paramsJSONObj.getString("issueId");
      }

      String anchorName = null;
      if (paramsJSONObj.has("linkAnchor")) {
        anchorName = paramsJSONObj.getString("linkAnchor");
      }

      if (articleId == null) {
        if (targetPageIndex >= 0 && targetPageIndex < mPagerAdapter.getCount()) {
          setCurrentPage(mPagerAdapter.getPage(targetPageIndex));
        } else {
          Log.w(TAG, "The requested page index was out of scope: " + targetPageIndex);
        }
      } else {
        if (issueId != null) {
          hyperlink(issueId, articleId, targetPageIndex + 1, anchorName);
        } else {
          hyperlink(articleId, targetPageIndex + 1, anchorName);
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, "Could not process navigateTo link - " + params);
    }
  }

  @Override
  public void imageSlideShow(String galleryJson) {
    Context context = getContext();
    if (galleryJson == null || galleryJson.length() == 0) {
        return;
    }

    Intent intent = new Intent(context, SlideShowActivity.class);
    try {
      // Resolving an empty path gives the current page's base location, which the slideshow
      // prepends to image paths; if this fails, the slideshow starts without a prefix.
      String pathPrefixFull = getCurrentPage().resolveRelativePath("",context, AppStudioCore.getInstance().getReadableDatabase());
      intent.putExtra(SlideShowActivity.EXTRA_KEY_IMAGE_PREFIX,pathPrefixFull);
    } catch (DatabaseException | NoSuchFieldException e) {
      Log.e(TAG,"fail to get image prefix "+e);
    }
    intent.putExtra(SlideShowActivity.EXTRA_KEY_GALLERY_JSON, galleryJson);
    context.startActivity(intent);
  }

  @Override
  public void backToStorePage() {
    // Only the page-view host can go back to the store.
    if (mParentActivity != null) {
      mParentActivity.finishAndStartIssueManagerStandalone();
    }
  }

  public void shootSound() {
    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // The click is skipped when the notification stream volume is 0.
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    if (volume != 0) {
      MediaPlayer clickPlayer = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
      if (clickPlayer != null) {
        // Each click has its own player, released once it has played.
        clickPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            mp.release();
          }
        });
        clickPlayer.start();
      }
    }
  }

  @Override
  public void takeScreenShot() {
    // Capturing goes ahead at once when write storage permission is already held.
    String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if(QASPermission.hasPermissions(getContext(), PERMISSIONS_STORAGE)){
        takeScreenshotAfterPermissions();
    }
    else{
        // The result comes back through proceedAfterPermission with the same request code.
        QASPermission.requestPermissions(getContext(), PERMISSIONS_STORAGE, PageViewActivity.REQUEST_PERMISSION_STORAGE);
    }
  }

  public void takeScreenshotAfterPermissions(){
    shootSound();
    PageEmailShare mailShare = new PageEmailShare(getContext(), mIssue);
    Bitmap screenBmp = mailShare.takeScreenShot(this);
    String destinationDir = Utility.getBaseFileDirString(getContext());
    // The file name is fixed, so each screenshot overwrites the previous one in the base
    // directory.
    File destinationPath = new File(destinationDir, getContext().getString(R.string.screen_shot_folder) + ".jpg");
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(destinationPath);
      try {
        screenBmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.flush();
      } finally {
        // Closed in finally so the file handle is released even if compression fails.
        outputStream.close();
      }
      // The same bitmap is also inserted into the system media store.
      MediaStore.Images.Media.insertImage(getContext().getContentResolver(), screenBmp, "Screen", "screen");
    } catch (FileNotFoundException e) {
      Log.w(TAG,"fail to take screen shot "+e);
    } catch (Exception ex) {
      Log.w(TAG,"fail to take screen shot "+ex);
    }

    // Tracking runs whether or not saving succeeded.
    if (AppStudioGATracker.isGAEnabled()) {
      // Do a U.A. tracking
      AppStudioCore.getInstance().getGATracker().trackScreenShotWidgetEvent(mIssue, this.getCurrentPageIndex());
    }
  }

  @Override
  public void startPhoneCall(String tel) {
    try {
      Intent callIntent = new Intent(Intent.ACTION_DIAL);
      // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
      callIntent.setData(Uri.parse(tel));
      getContext().startActivity(callIntent);
    } catch (Throwable t) {
      Log.w(TAG, "Could not start a phone call for: " + tel, t);
    }
  }

  @Override
  public void popupWidget(String widgetConfig) {
    if (AppStudioGATracker.isGAEnabled()) {
      AppStudioCore.getInstance().getGATracker().trackPopupWidgetEvent(mIssue, widgetConfig, this.getCurrentPageIndex());
    }
  }

  @Override
  public void hotSpotWidget(String widgetConfig) {
    if (AppStudioGATracker.isGAEnabled()) {
      AppStudioCore.getInstance().getGATracker().trackHotSpotWidgetEvent(mIssue, widgetConfig, this.getCurrentPageIndex());
    }
  }

  @Override
  public void flipWidget(String widgetConfig) {
    if (AppStudioGATracker.isGAEnabled()) {
      AppStudioCore.getInstance().getGATracker().trackFlipWidgetEvent(mIssue, widgetConfig, this.getCurrentPageIndex());
    }
  }

  /**
   * Runs only when tracking is enabled. The first two comma-separated fields are cut from two
   * characters after their first colon to one character before their end. For example,
   * {"name":"Gallery","widget":"Slideshow","x":1} gives the name Gallery and the type Slideshow.
   */
  @Override
  public void reportingWidget(String widgetConfig, String path) {
    if (AppStudioGATracker.isGAEnabled()) {
      String[] options = widgetConfig.split(",");
      String widgetName = options[0].substring(options[0].indexOf(":") + 2, options[0].length() - 1);
      String widgetType = options[1].substring(options[1].indexOf(":") + 2, options[1].length() - 1);
      // Slideshow and any type containing Flip are reported directly; anything else is parsed as
      // full JSON, and only the html5video widget is tracked.
      if (widgetType.equals("Slideshow") || widgetType.contains("Flip")) {
        AppStudioCore.getInstance().getGATracker().trackReportingWidgetEvent(mIssue, widgetType, widgetName, this.getCurrentPageIndex());
      } else {
        try {
          JSONObject videoJSONObj = (JSONObject) new JSONTokener(widgetConfig).nextValue();

          String widgetTypeValue = null;
          if (videoJSONObj.has("widget")) {
            widgetTypeValue = videoJSONObj.getString("widget");
          }
          if (widgetTypeValue != null && widgetTypeValue.equals("html5video")) {
            String videoPath = null;
            if (videoJSONObj.has("path")) {
              videoPath = videoJSONObj.getString("path");
            }

            String action = "play";
            if (videoJSONObj.has("action")) {
              action = videoJSONObj.getString("action");
            }

            String url = null;
            if (videoPath.startsWith("http")) {
              url = videoPath;
            } else {
              // Relative video paths are joined to the given base path as a file URL; paths
              // starting with http are used as they are.
              url = "file://" + path + File.separator + videoPath;
            }
            if (action.equals("play")) {
              // The start time is set only for a play action. Other actions report the time
              // elapsed since the last recorded play, or 0 before any play.
              mHtml5VideoStartTime = System.currentTimeMillis();
            }
            mIssue.refreshIfLazy(getDb());
            // Elapsed time is 0 for a play report, and for example 5000 for a later report 5
            // seconds after that play.
            AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, url, getPageIdentifier(), getCurrentPageIndex(), mHtml5VideoStartTime == 0 ? 0 : (int) (System.currentTimeMillis() - mHtml5VideoStartTime));
          }
        } catch (Exception e) {
          // Unlike the other handlers, a parse failure here is rethrown as a RuntimeException
          // instead of being logged.
          throw new RuntimeException("Failed to parse Video configuration.", e);
        }
      }
    }
  }

  /**
   * Requires the context to be an Activity. Uses request code REQUEST_CODE_PLAY_VIDEO, and records
   * the start time and URI after launch so the getters describe the most recent launch.
   */
  public void startVideoPlayActivity(Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    ((Activity) getContext()).startActivityForResult(intent, PageViewActivity.REQUEST_CODE_PLAY_VIDEO);
    mVideoStartTime = System.currentTimeMillis();
    mWebVideoUrl = uri.toString();
  }

  public String getWebVideoUrl() {
    return mWebVideoUrl;
  }

  public long getVideoStartTime() {
    return mVideoStartTime;
  }

  @Override
  public void handleWebLink(String url) {
      // Offline, nothing is launched and only the notice appears.
      boolean connected = AppStudioCore.getInstance().isConnected();
      if (!connected) {
        this.showOfflineNotification();
      } else if (url.contains(".mp4")) {
          startVideoPlayActivity(Uri.parse(url));
      } else {
          Intent launchWebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          getContext().startActivity(launchWebPageIntent);

          // Only links opened in the browser are tracked as external links.
          if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackExternalWebLinkEvent(mIssue, url, this.getCurrentPageIndex());
          }
      }
  }

  public void showOfflineNotification() {
    // A single OK button dismisses the notice.
    new AlertDialog.Builder(getContext()).setMessage(R.string.no_network_details).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  /**
   * The hardware acceleration state is accepted and ignored here.
   */
  @Override
  public void setHardwareAccelerationState(boolean isHardwareAccelerationPossible) {
  }

}
