package com.bririlin.appstudio.util;

import android.media.MediaPlayer;

/**
 * Access to the one app-wide MediaPlayer, created on first use. Every LazyMediaPlayer
 * (AppStudioCore.getMediaPlayer() returns a new one per call) shares it.
 */
public class LazyMediaPlayer {

    private static MediaPlayer sMediaPlayer;

    public LazyMediaPlayer() {
    }

    public MediaPlayer getMediaPlayer() {
        synchronized (LazyMediaPlayer.class) {
            if (sMediaPlayer == null) {
                sMediaPlayer = new MediaPlayer();
            }
            return sMediaPlayer;
        }
    }

    /**
     * Releases the player; the next getMediaPlayer() creates a new one.
     */
    public void release() {
        synchronized (LazyMediaPlayer.class) {
            if (sMediaPlayer != null) {
                sMediaPlayer.release();
                sMediaPlayer = null;
            }
        }
    }
}
