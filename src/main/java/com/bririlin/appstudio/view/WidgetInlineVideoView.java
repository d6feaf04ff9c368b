/*
 * Shows a video widget on its page and reports how long each playback ran to analytics. The
 * constructor reads the source path, the autoplay flag and an optional poster from the widget
 * JSON. Clicking the poster, page appearance with autoplay, and the media controller all lead to
 * start(), which hides the poster and records when playback began. Completion or page
 * disappearance hands off to trackPlayback. trackPlayback sends the elapsed time along with the
 * issue, page id and page number, so setIssue, setPageId and setPageNumber should be called before
 * playback ends.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

import org.json.JSONObject;

/**
 * Video widget played in place on its page. Keys of the widget JSON: see WidgetImageView. The
 * source is only opened on the first play, so pages kept off screen hold no player.
 */
public class WidgetInlineVideoView extends VideoView implements InteractiveView {

    private String mSrc;
    private boolean mAutoplay;
    /**
     * Becomes true on the first start() so that setVideoPath runs only once for the life of the
     * view.
     */
    private boolean mSourceSet;
    private WidgetImageView mPoster;
    private Issue mIssue;
    private String mPageId;
    private int mPageNumber;
    /** When the current playback started (ms), 0 when not playing; reported to analytics. */
    private long mStartTime;

    public WidgetInlineVideoView(Context context, JSONObject widget, String pageDir) {
        super(context);
        setLayoutParams(WidgetImageView.layoutParams(context, widget));
        mSrc = WidgetImageView.resolvePath(pageDir, widget.optString("src", ""));
        mAutoplay = widget.optBoolean("autoplay", false);
        if (widget.has("poster")) {
            mPoster = new WidgetImageView(context, widget, pageDir, "poster");
            mPoster.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through this class's start(), which also removes the poster from view.
                    start();
                }
            });
        }
        setMediaController(new MediaController(context));
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sends the duration of the finished playback and clears mStartTime, so the next
                // start begins a new measurement.
                trackPlayback();
            }
        });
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

    public boolean autoplay() {
        return mAutoplay;
    }

    /** The poster image to place over the video, or null when the widget has none. */
    public WidgetImageView getPosterImageView() {
        return mPoster;
    }

    @Override
    public void start() {
        if (!mSourceSet) {
            mSourceSet = true;
            setVideoPath(mSrc);
        }
        if (mPoster != null) {
            mPoster.setVisibility(GONE);
        }
        // A start after a pause that was not reported keeps the first start time, so the reported
        // span also counts the paused time.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
        super.start();
    }

    @Override
    public void notifyWillAppear() {
        if (mAutoplay) {
            start();
        }
    }

    @Override
    public void notifyWillDisappear() {
        if (isPlaying()) {
            pause();
        }
        // Called even when nothing was playing: trackPlayback sends nothing while mStartTime is 0.
        trackPlayback();
    }

    private void trackPlayback() {
        if (mStartTime != 0 && AppStudioGATracker.isGAEnabled()) {
            // The span is in ms and cast to int; for example, a start at 1000 and a report at 6500
            // gives 5500.
            AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, mSrc, mPageId, mPageNumber,
                    (int) (System.currentTimeMillis() - mStartTime));
        }
        // Cleared even when analytics is off or nothing was sent, so a later start records a fresh
        // time.
        mStartTime = 0;
    }
}
