package com.bririlin.appstudio.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Native player that replaces an HTML5 video of a page (play_video.js). It sits in a
 * HTML5ReplacementVideoViewContainer placed over the video's box on the page web view.
 * <p>
 * Video JSON (html5Video:// notification or a bare notification starting {"x":): "x", "y",
 * "width", "height" - the video box in CSS pixels; "src" - video path relative to the page folder,
 * absolute, or an http(s) URL; "fullscreen" - boolean, play in the external player; "autoplay" -
 * boolean, play whenever the page becomes current; "action" - read by AppStudioWebView.
 */
public class HTML5ReplacementVideoView extends VideoView implements InteractiveView {

    public interface OnHTML5ReplacementVideoListener {
        public void onVideoCompletion();

        public void onVideoStart(String resolvedSrc);

        public void onAutoPlay();
    }

    private static final String TAG = "HTML5ReplacementVideoView";

    private AppStudioWebView mWebView;
    private String mPageDir;
    private String mUnresolvedSrc = "";
    private String mResolvedSrc = "";
    private boolean mSourceSet;
    private int mX, mY, mWidth, mHeight;
    private boolean mFullscreen;
    private boolean mAutoplay;
    private Issue mIssue;
    private String mPageId;
    private int mPageNumber;
    private OnHTML5ReplacementVideoListener mListener;

    /**
     * A video announced by videoDefinition: URL-encoded source at CSS position x, y; its size
     * arrives with playVideo through setBounds.
     */
    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String encodedVideoSrc, int x, int y,
            String pageDir) throws UnsupportedEncodingException {
        this(context, webView, pageDir);
        setSource(URLDecoder.decode(encodedVideoSrc, "UTF-8"));
        mX = x;
        mY = y;
    }

    /** A video described by its JSON (see the class comment). */
    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String videoJson, String pageDir) {
        this(context, webView, pageDir);
        try {
            JSONObject json = (JSONObject) new JSONTokener(videoJson).nextValue();
            setSource(json.optString("src", ""));
            setBounds(json.optInt("x", 0), json.optInt("y", 0), json.optInt("width", 0), json.optInt("height", 0));
            mFullscreen = json.optBoolean("fullscreen", false);
            mAutoplay = json.optBoolean("autoplay", false);
        } catch (JSONException | ClassCastException e) {
            Log.w(TAG, "Failed to parse video json " + videoJson, e);
        }
    }

    private HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String pageDir) {
        super(context);
        mWebView = webView;
        mPageDir = pageDir;
        setMediaController(new MediaController(context));
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onVideoCompletion();
                }
            }
        });
    }

    private void setSource(String src) {
        mUnresolvedSrc = src;
        mResolvedSrc = WidgetImageView.resolvePath(mPageDir, src);
    }

    /** The video box in CSS pixels of the page. */
    public void setBounds(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    private float pixelRatio() {
        float ratio = mWebView != null ? mWebView.getDevicePixelRatio() : -1;
        return ratio > 0 ? ratio : getResources().getDisplayMetrics().density;
    }

    /** Placement of the container inside the web view: the video box scaled by the pixel ratio. */
    public ViewGroup.LayoutParams getContainerLayoutParams() {
        float ratio = pixelRatio();
        return new AbsoluteLayout.LayoutParams(Math.round(mWidth * ratio), Math.round(mHeight * ratio),
                Math.round(mX * ratio), Math.round(mY * ratio));
    }

    /** Placement inside the container: filling it, centred. */
    public ViewGroup.LayoutParams getVideoViewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public int getConfiguredWidth() {
        return mWidth;
    }

    public int getConfiguredHeight() {
        return mHeight;
    }

    public String getUnresolvedSrc() {
        return mUnresolvedSrc;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public void setOnVideoCompletionListener(OnHTML5ReplacementVideoListener listener) {
        mListener = listener;
    }

    /** Plays in place, showing the container. */
    public void notifyPlay() {
        start();
        Log.i(TAG, "Playing " + mResolvedSrc + " on page " + mPageId + " (" + mPageNumber + ") of issue "
                + (mIssue != null ? mIssue.getIdentifier() : null));
        if (mListener != null) {
            mListener.onVideoStart(mResolvedSrc);
        }
    }

    @Override
    public void start() {
        if (!mSourceSet) {
            mSourceSet = true;
            setVideoPath(mResolvedSrc);
        }
        if (getParent() instanceof HTML5ReplacementVideoViewContainer) {
            ((HTML5ReplacementVideoViewContainer) getParent()).notifyWillAppear();
        }
        super.start();
    }

    @Override
    public void notifyWillAppear() {
        if (mAutoplay && !isPlaying()) {
            start();
            if (mListener != null) {
                mListener.onAutoPlay();
            }
        }
    }

    @Override
    public void notifyWillDisappear() {
        if (isPlaying()) {
            pause();
        }
    }
}
