package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.R;

/**
 * On-screen audio controls of the reader: a play/pause button and the title of the sound. It is
 * driven by AudioControllerPlayer and shown while a sound is loaded.
 */
public class AudioControllerBar extends LinearLayout {

    private ImageButton mPlayPauseButton;
    private TextView mTitle;

    public AudioControllerBar(Context context) {
        this(context, null);
    }

    public AudioControllerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC000000);
        mPlayPauseButton = new ImageButton(context);
        mPlayPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPlayPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioControllerPlayer.togglePlayPause();
            }
        });
        addView(mPlayPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitle.setSingleLine(true);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        update(false, false, null);
    }

    /**
     * @param loaded  a sound is loaded (the bar is shown)
     * @param playing it is playing (the button offers pause) or paused (the button offers play)
     */
    void update(boolean loaded, boolean playing, String title) {
        setVisibility(loaded ? VISIBLE : GONE);
        mPlayPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayPauseButton.setContentDescription(getResources().getString(playing ? R.string.audio_pause : R.string.audio_play));
        mTitle.setText(title);
    }
}
